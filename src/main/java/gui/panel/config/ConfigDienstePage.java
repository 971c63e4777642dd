package gui.panel.config;

import core.Config;
import core.ExternalServicesConfig;
import core.InputValidator;

import gui.UIConstants;
import gui.panel.ConfigEditorLayoutSupport;
import gui.panel.ConfigFormRowBuilder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import service.NotificationService;

import util.ASPSMSService;
import util.ConfigGUIUtils;
import util.EmailService;
import util.LogManager;
import util.OAuthCallbackHandler;
import util.PasswordFieldWithToggle;
import util.SvgLoader;
import util.UIUtils;

/**
 * Tab Dienste.
 */
public final class ConfigDienstePage {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * Supplies field registration for dirty tracking, conversion between the Ja/Nein combo text
     * and stored boolean strings, the executor for background sends, and the tab save hook; every
     * input created here is registered with it under the tab name "dienste".
     */
    private final ConfigEditHost host;
    /**
     * Set during build(), so handlers created before it, such as the SMTP reset button and the
     * SMTP username save button, can refresh the OAuth panel when they are clicked; those handlers
     * still check it for null before use.
     */
    private JPanel currentOAuthPanel;
    /**
     * Set during build() before the OAuth panel is created; the text and password save handlers
     * use it to refresh the SMTP panel after smtp.username or smtp.password changes.
     */
    private JPanel currentSMTPPanel;
    /**
     * Holds the "required" combo boxes for SMS and e-mail verification, keyed by their config key.
     * Both row builders fill it, and build() clears it first.
     */
    private Map<String, JComboBox<String>> verificationComboBoxes = new HashMap<>();
    /**
     * Deferred writes for rows without their own save button. Each supplier copies its field into
     * ExternalServicesConfig and returns true to continue, or false to stop the tab save. The tab
     * save action runs them in insertion order, which is the order in which build() creates the
     * rows.
     */
    private final List<Supplier<Boolean>> diensteSaveActions = new ArrayList<>();

    /**
     * References captured during build() so updateEmailSectionByApiKey() can reach the e-mail
     * section's title, hint, enable row, tab buttons and panels after construction; that method
     * null-checks each one before use.
     */
    private JLabel emailSectionTitleRef;
    private Component[] emailRowComponentsRef;
    private JButton smtpTabButtonRefForApiKey;
    private JButton oauthTabButtonRefForApiKey;
    private JPanel tabContentPanelRefForApiKey;
    private JPanel smtpPanelRefForApiKey;
    private JPanel oauthPanelRefForApiKey;
    private JLabel emailSectionHintRef;
    /**
     * The verification sections and the no-internet hint, toggled by
     * updateSMSVerificationSectionByTested() and updateVerificationSectionsByInternet().
     * emailVerificationPanelRef is still null on the first internet check in build(), which is why
     * build() runs that check again once the e-mail section exists.
     */
    private JPanel smsVerificationPanelRef;
    private JPanel emailVerificationPanelRef;
    private JLabel verificationNoInternetHintRef;

    /**
     * Width in pixels given to the HTML body of the e-mail section hint, so a long hint wraps at
     * 842 px instead of widening the four-column row it spans.
     */
    private static final int DIENSTE_SECTION_HINT_WRAP_PX = 842;

    /**
     * Private, so instances are made only through create(), which pairs each instance with one
     * build() call.
     */
    private ConfigDienstePage(ConfigEditHost host) {
        this.host = host;
    }

    /**
     * Returns the fully wired panel; after this the instance is kept alive only by the listeners,
     * save actions and host registrations that build() attached.
     */
    public static JPanel create(ConfigEditHost host) {
        return new ConfigDienstePage(host).build();
    }

    /**
     * Adds rows in a fixed order by incrementing gbc.gridy after each one; sections span all four
     * grid columns with gridwidth = 4 and then reset it to 1. The order matters: the e-mail enable
     * row's callback is created before the tab buttons and panels exist, so it reads them through
     * one-element arrays filled later, and the update… methods are called only after the
     * references they read have been set.
     */
    private JPanel build() {
        // Both collections belong to this instance; clearing them keeps a repeated build() from
        // stacking duplicate save actions or stale combo boxes.
        verificationComboBoxes.clear();
        diensteSaveActions.clear();
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBackground(Config.getAppConfigContentBgColor());
            // Math.max(24, 24) yields 24. The value is used both as the bottom border and as the
            // height of the final vertical strut at the end of build().
            int bottomInset = Math.max(24, 24);
            panel.setBorder(BorderFactory.createEmptyBorder(
                    0, 24,
                    bottomInset, 0));

            // One GridBagConstraints object is reused for every row. Fields such as insets, fill,
            // weightx and anchor carry over from the previous row, so each block resets the ones
            // it depends on before adding components.
            GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 0;
            gbc.weighty = 0;

            JPanel titlePanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
            titlePanel.setOpaque(false);
            JLabel sectionTitle = new JLabel("Dienste");
            sectionTitle.setFont(Config.getAppFontH3());
            sectionTitle.setForeground(Config.getAppTextColor());
            titlePanel.add(sectionTitle);

            JLabel infoIcon = new JLabel();
            ImageIcon infoSvg = SvgLoader.loadSvgIcon("/rsc/Icon/svg/info.svg", 18, 18);
            if (infoSvg != null) {
                infoIcon.setIcon(infoSvg);
            }
            infoIcon.setCursor(new Cursor(Cursor.HAND_CURSOR));
            infoIcon.setToolTipText("Hilfe zu Dienste öffnen");
            infoIcon.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
            // A click opens the help page in the system browser through Desktop.browse. Any
            // failure, including a desktop that cannot browse, is caught and only logged, so the
            // page keeps working.
            infoIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        Desktop.getDesktop().browse(new URI("https://mustersoft.example/hilfe/#dienste"));
                    } catch (Exception ex) {
                        logger.logError("Hilfeseite konnte nicht geöffnet werden", ex);
                    }
                }
            });
            titlePanel.add(infoIcon);

            // The title row spans all four columns with 12 px of space below it. gridwidth returns
            // to 1 straight away so the next single-cell component is not widened.
            gbc.gridwidth = 4;
            gbc.insets = new Insets(0, 0, 12, 0);
            panel.add(titlePanel, gbc);
            gbc.gridwidth = 1;

            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.gridy++;

            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;

            // Service-Benachrichtigungen
            JLabel notifSectionTitle = new JLabel("Service-Benachrichtigungen");
            notifSectionTitle.setFont(Config.getAppFontH4());
            notifSectionTitle.setForeground(Config.getAppTextColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(notifSectionTitle, gbc);
            gbc.gridwidth = 1;

            gbc.gridy++;
            JLabel notifLabel = ConfigGUIUtils.createConfigEntryLabel("Dienst-Status");
            notifLabel.setToolTipText("Übersicht aller Service-Warnungen und Hinweise");
            // The count is read once while the page is built, so the button text (for example
            // "Benachrichtigungen anzeigen (3)" for three entries) does not change while the page
            // stays open. With zero entries, no count is shown.
            int notifCount = NotificationService.getInstance().getCount();
            int notifButtonWidth = 260;
            JButton notifButton = UIUtils.createStandardAdminButton(
                notifCount > 0 ? "Benachrichtigungen anzeigen (" + notifCount + ")" : "Benachrichtigungen anzeigen",
                notifButtonWidth);
            notifButton.setMinimumSize(new Dimension(notifButtonWidth, 36));
            notifButton.setPreferredSize(new Dimension(notifButtonWidth, 36));
            notifButton.setFocusPainted(false);
            ImageIcon mailboxSvg = SvgLoader.loadSvgIcon("/rsc/Icon/svg/mailbox-envelope.svg", 18, 18);
            if (mailboxSvg != null) {
                notifButton.setIcon(mailboxSvg);
                notifButton.setIconTextGap(6);
            }
            // The owning window is looked up at click time; during build() the new panel is not
            // yet inside any window, so an earlier lookup would find none.
            notifButton.addActionListener(ev -> {
                java.awt.Window win = SwingUtilities.getWindowAncestor(panel);
                gui.dialog.NotificationDialog.showDialog(win);
            });

            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.gridx = 0; panel.add(notifLabel, gbc);
            gbc.gridx = 1; panel.add(notifButton, gbc);

            // Each section ends with an 8 px strut, a full-width separator and another 8 px strut,
            // each on its own grid row with gridwidth 4.
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(javax.swing.Box.createVerticalStrut(8), gbc);
            gbc.gridy++;
            javax.swing.JSeparator notifSep = new javax.swing.JSeparator();
            panel.add(notifSep, gbc);
            gbc.gridy++;
            panel.add(javax.swing.Box.createVerticalStrut(8), gbc);
            gbc.gridwidth = 1;

            // Abschnittsüberschrift: API-Konfiguration
            gbc.gridy++;
            JLabel apiTitle = new JLabel("API-Konfiguration");
            apiTitle.setFont(Config.getAppFontH4());
            apiTitle.setForeground(Config.getAppTextColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(apiTitle, gbc);
            gbc.gridwidth = 1;

            // API-Base-URL
            gbc.gridy++;
            // A null or blank stored base URL is replaced by a fixed default for display only.
            // Because this is a central entry, the default reaches the config only when the tab is
            // saved.
            String apiBaseUrl = core.ExternalServicesConfig.getApiBaseUrl();
            if (apiBaseUrl == null || apiBaseUrl.trim().isEmpty()) {
                apiBaseUrl = "https://api.mustersoft.example/v1";
            }
            addDiensteCentralEntry(panel, gbc, "API-Base-URL", apiBaseUrl,
                "api.base.url", "Base-URL der Mustersoft API (z.B. https://api.mustersoft.example/v1)");

            // API-Key (sensitives Feld)
            JLabel apiKeyLabel = ConfigGUIUtils.createConfigEntryLabel("API-Key (CONNECTOR)");
            apiKeyLabel.setToolTipText("CONNECTOR API-Key für die Authentifizierung bei der Mustersoft API (wird verschlüsselt gespeichert)");
            
            // Reloads the stored API keys into ExternalServicesConfig before getApiKey(), so the
            // field starts with the value that reload leaves there. A null or blank key shows as
            // an empty field.
            core.SharedConfigManager.reloadApiKeysFromDatabase();
            String currentApiKey = core.ExternalServicesConfig.getApiKey();
            PasswordFieldWithToggle apiKeyField = new PasswordFieldWithToggle(20,
                currentApiKey != null && !currentApiKey.trim().isEmpty() ? currentApiKey : "");
            ConfigGUIUtils.applyConfigInputSize(apiKeyField);
            
            JButton apiKeySaveButton = ConfigGUIUtils.createConfigSaveButton();
            JButton apiKeyTestButton = ConfigGUIUtils.createConfigActionButton("API-Key testen");
            JPanel apiKeyButtonPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
            apiKeyButtonPanel.setOpaque(false);
            apiKeyButtonPanel.add(apiKeySaveButton);
            apiKeyButtonPanel.add(apiKeyTestButton);
            
            JLabel apiKeyTestStatusLabel = new JLabel();
            // The fixed 30x36 size keeps the row width stable whether the label shows no icon, the
            // 20 px check icon or the 20 px warning icon.
            apiKeyTestStatusLabel.setPreferredSize(new Dimension(30, 36));
            
            // Wenn API-Key bereits getestet wurde, Icon laden
            if (core.ExternalServicesConfig.isApiKeyTested()) {
                // The check icon reflects the stored tested flag at build time. A successful key
                // save clears it, and each test run replaces it with the check or warning icon.
                ImageIcon cloudCheckIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-check.svg", 20, 20);
                if (cloudCheckIcon != null) {
                    apiKeyTestStatusLabel.setIcon(cloudCheckIcon);
                }
            }
            
            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.gridx = 0; panel.add(apiKeyLabel, gbc);
            gbc.gridx = 1; panel.add(apiKeyField, gbc);
            // The button panel in column 2 gets a 7 px left inset instead of 12, and the insets
            // return to 12 before the status label is added in column 3.
            gbc.gridx = 2; gbc.insets = new Insets(6, 7, 6, 12); panel.add(apiKeyButtonPanel, gbc);
            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.gridx = 3; panel.add(apiKeyTestStatusLabel, gbc);
            gbc.gridy++;

            // Registered as a password toggle field for dirty tracking under "api.key". The save
            // handler below calls syncField("api.key") so a direct save does not leave the tab
            // marked as changed.
            host.registerPasswordToggleField("api.key", "dienste", apiKeyField);

            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            
            // Checks the trimmed field text in this order: empty, admin prefix, widget prefix,
            // missing connector prefix. The first check that fails shows a warning and returns
            // with nothing stored, so only a key that passes ApiKeyPrefixes.isConnector reaches
            // setApiKey. For example, a key with the admin prefix is rejected by the second check
            // before the connector check runs.
            apiKeySaveButton.addActionListener(e -> {
                String neuerWert = apiKeyField.getText().trim();
                if (neuerWert.isEmpty()) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                            "Der API-Key darf nicht leer sein.",
                            "API-Key fehlt", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Key-Typ prüfen: nur Connector-Keys erlaubt
                if (core.ApiKeyPrefixes.isAdmin(neuerWert)) {
                    java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(panel);
                    JOptionPane.showMessageDialog(
                        parentWindow != null ? parentWindow : panel,
                        "Der eingegebene Key ist ein Admin-Key (CD_PROD_ADM_…).\n\nBitte verwenden Sie den Connector API-Key (CD_PROD_CONN_…).",
                        "Falscher Key-Typ",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (core.ApiKeyPrefixes.isWidget(neuerWert)) {
                    java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(panel);
                    JOptionPane.showMessageDialog(
                        parentWindow != null ? parentWindow : panel,
                        "Der eingegebene Key ist ein Widget-Key (CD_PROD_WIDG_…).\n\nBitte verwenden Sie den Connector API-Key (CD_PROD_CONN_…).",
                        "Falscher Key-Typ",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (!core.ApiKeyPrefixes.isConnector(neuerWert)) {
                    java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(panel);
                    JOptionPane.showMessageDialog(
                        parentWindow != null ? parentWindow : panel,
                        "Der eingegebene Key hat kein gültiges Connector-Präfix.\n\nEin gültiger Connector-Key beginnt mit \"CD_PROD_CONN_\".",
                        "Ungültiger Key",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // The key is set in memory first. Clearing the icon, syncing dirty state and
                // refreshing the e-mail section happen only if saveExternalServicesConfig reports
                // success, so after a failed write the old icon stays.
                core.ExternalServicesConfig.setApiKey(neuerWert);
                if (core.ExternalServicesConfig.saveExternalServicesConfig()) {
                    apiKeyTestStatusLabel.setIcon(null);
                    host.dirtyState().syncField("api.key");
                    updateEmailSectionByApiKey();
                }
            });

            // Tests the stored key, not the field text, which is why the user is asked to save
            // first. A stored key of the wrong type gets the warning icon and an error dialog
            // without any request being sent.
            apiKeyTestButton.addActionListener(e -> {
                String key = core.ExternalServicesConfig.getApiKey();
                if (key == null || key.trim().isEmpty()) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                            "Bitte zuerst den API-Key eingeben und mit \"Speichern\" bestätigen.",
                            "API-Key fehlt", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String keyTrimmed = key.trim();
                // Key-Typ prüfen: nur Connector-Keys erlaubt
                if (core.ApiKeyPrefixes.isAdmin(keyTrimmed) || core.ApiKeyPrefixes.isWidget(keyTrimmed)) {
                    apiKeyTestStatusLabel.setText("");
                    ImageIcon cloudFail = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-exclamation.svg", 20, 20);
                    if (cloudFail != null) apiKeyTestStatusLabel.setIcon(cloudFail);
                    java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(panel);
                    String keyTyp = core.ApiKeyPrefixes.isAdmin(keyTrimmed) ? "Admin-Key (CD_PROD_ADM_…)" : "Widget-Key (CD_PROD_WIDG_…)";
                    JOptionPane.showMessageDialog(parentWindow != null ? parentWindow : panel,
                        "Der gespeicherte Key ist ein " + keyTyp + ".\n\nBitte verwenden Sie den Connector API-Key (CD_PROD_CONN_…).",
                        "Falscher Key-Typ",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!core.ApiKeyPrefixes.isConnector(keyTrimmed)) {
                    apiKeyTestStatusLabel.setText("");
                    ImageIcon cloudFail = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-exclamation.svg", 20, 20);
                    if (cloudFail != null) apiKeyTestStatusLabel.setIcon(cloudFail);
                    java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(panel);
                    JOptionPane.showMessageDialog(parentWindow != null ? parentWindow : panel,
                        "Der gespeicherte Key hat kein gültiges Connector-Präfix.\n\nEin gültiger Connector-Key beginnt mit \"CD_PROD_CONN_\".",
                        "Ungültiger Key",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The button is disabled and relabelled before the thread starts and restored in
                // the invokeLater block, so no second test can be started from it while one is
                // running.
                apiKeyTestButton.setEnabled(false);
                apiKeyTestButton.setText("Prüfe…");
                // The request runs on a new plain thread rather than the host executor. All label,
                // button and config updates go back to the event thread through invokeLater.
                new Thread(() -> {
                    String response = util.ApiClient.get("/mail/oauth/accounts");
                    // A response counts as valid only if it is non-null and its trimmed text
                    // starts with "[", that is, a JSON array of accounts. For example, "[]"
                    // passes, while a response starting with "{" fails.
                    boolean isValidConnectorResponse = response != null && response.trim().startsWith("[");
                    SwingUtilities.invokeLater(() -> {
                        apiKeyTestButton.setEnabled(true);
                        apiKeyTestButton.setText("API-Key testen");
                        // Success persists the tested flag before calling
                        // updateEmailSectionByApiKey(), which reads that flag to decide whether
                        // the e-mail section becomes usable.
                        if (isValidConnectorResponse) {
                            core.ExternalServicesConfig.setApiKeyTested(true);
                            core.ExternalServicesConfig.saveExternalServicesConfig();
                            apiKeyTestStatusLabel.setText("");
                            ImageIcon cloudOk = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-check.svg", 20, 20);
                            if (cloudOk != null) apiKeyTestStatusLabel.setIcon(cloudOk);
                            updateEmailSectionByApiKey();
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                                    "Der Connector API-Key wurde erfolgreich geprüft.\n"
                                    + "E-Mail-Versand ist jetzt verfügbar.",
                                    "Verbindung OK", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            apiKeyTestStatusLabel.setText("");
                            ImageIcon cloudFail = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-exclamation.svg", 20, 20);
                            if (cloudFail != null) apiKeyTestStatusLabel.setIcon(cloudFail);
                            java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(panel);
                            // A non-null response means the server answered but not with an
                            // account list, so the message blames the key. A null response is
                            // reported as a connection failure that may also involve the base URL.
                            String errorMsg = response != null
                            ? "Der API-Key wurde vom Server nicht als gültiger Connector-Key akzeptiert.\n\nBitte prüfen Sie den Key."
                                : "Die Verbindung mit dem API-Key ist fehlgeschlagen.\nBitte prüfen Sie den Key und die API-Base-URL.";
                            JOptionPane.showMessageDialog(parentWindow != null ? parentWindow : panel,
                                    errorMsg,
                                    "Verbindung fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }).start();
            });
            
            gbc.gridx = 0; gbc.gridwidth = 4; gbc.weightx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(javax.swing.Box.createVerticalStrut(10), gbc);
            gbc.gridy++;
            JSeparator separatorApi = new JSeparator(SwingConstants.HORIZONTAL);
            separatorApi.setForeground(Config.getAppBorderColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(separatorApi, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
            panel.add(javax.swing.Box.createVerticalStrut(10), gbc);

            gbc.gridy++;

            // Abschnittsüberschrift: E-Mail-Versand (Titel + Hinweis)
            JLabel emailTitle = new JLabel("E-Mail-Versand");
            emailSectionTitleRef = emailTitle;
            emailTitle.setFont(Config.getAppFontH4());
            emailTitle.setForeground(Config.getAppTextColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(emailTitle, gbc);
            gbc.gridwidth = 1;

            gbc.gridy++;
            String emailHintPlain =
                "E-Mail-Versand ist erst nach Eingabe und erfolgreichem Test des Connector API-Schlüssels "
                    + "(oben unter API-Konfiguration) verfügbar.";
            // The hint text is HTML-escaped before it is placed in the HTML wrapper, so characters
            // like "<" or "&" show literally inside the italic, width-limited body.
            JLabel emailSectionHint = new JLabel(
                "<html><body style='width:" + DIENSTE_SECTION_HINT_WRAP_PX + "px'><i>"
                    + UIConstants.escapeHtml(emailHintPlain)
                    + "</i></body></html>");
            emailSectionHintRef = emailSectionHint;
            emailSectionHint.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12));
            emailSectionHint.setForeground(Config.getAppLabelDisabledColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(emailSectionHint, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;

            // One-element arrays let the enable-row callback below capture tab buttons and panels
            // that are created only after it. Each slot is filled as its component is made.
            JButton[] smtpTabButtonRef = new JButton[1];
            JButton[] oauthTabButtonRef = new JButton[1];
            JPanel[] tabContentPanelRef = new JPanel[1];
            JPanel[] smtpPanelRef = new JPanel[1];
            JPanel[] oauthPanelRef = new JPanel[1];
            // Holds the label, input, action placeholder and status label of the enable row, so
            // updateEmailSectionByApiKey() can enable or disable the whole row.
            emailRowComponentsRef = new Component[4];

            // E-Mail-Versand aktivieren
            ConfigFormRowBuilder.Row emailEnabledRow = addDiensteCentralEntry(panel, gbc, "E-Mail-Versand aktivieren",
                    core.ExternalServicesConfig.isSMTPEnabled() ? "true" : "false",
                    "smtp.enabled", "Aktiviert den E-Mail-Versand",
                    enabled -> {
                        // Runs only after a changed Ja/Nein choice has been saved successfully. It
                        // first sets tab and panel states for the new value, then re-applies the
                        // API-key gate, which disables them again if the key is missing or
                        // untested.
                        updateEmailTabsState(enabled, smtpTabButtonRef[0], oauthTabButtonRef[0], tabContentPanelRef[0], smtpPanelRef[0], oauthPanelRef[0]);
                        updateEmailSectionByApiKey();
                    });
            emailRowComponentsRef[0] = emailEnabledRow.label;
            emailRowComponentsRef[1] = emailEnabledRow.input;
            emailRowComponentsRef[2] = emailEnabledRow.action;
            emailRowComponentsRef[3] = emailEnabledRow.status;

            // SMTP/OAuth Tab-Auswahl
            String currentAuthMethod = core.ExternalServicesConfig.getSMTPAuthMethod();
            // A null or blank method falls back to OAUTH. Any stored value other than OAUTH,
            // compared without regard to letter case, selects the SMTP tab: for example, "oauth"
            // selects the account tab and "PASSWORD" selects SMTP.
            if (currentAuthMethod == null || currentAuthMethod.trim().isEmpty()) {
                currentAuthMethod = "OAUTH"; // Standard: OAUTH vorausgewählt
            }
            boolean isOAuth = "OAUTH".equalsIgnoreCase(currentAuthMethod);
            
            // Tab-Leiste für SMTP/OAuth Auswahl oberhalb der tabContentPanel
            JPanel tabPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
            tabPanel.setOpaque(false);
            tabPanel.setBorder(BorderFactory.createEmptyBorder(5,
                12,
                10, 0));
            
            // The active colour is passed into the style helpers, so the build-time styling and
            // both tab listeners use the same underline colour.
            final Color EMAIL_TAB_ACTIVE = new Color(0, 120, 215); // #0078d7
            
            // SMTP-Tab
            JButton smtpTabButton = createEmailAuthTabButton("SMTP-Server", !isOAuth, EMAIL_TAB_ACTIVE);
            smtpTabButtonRef[0] = smtpTabButton;
            
            // OAuth-Tab
            JButton oauthTabButton = createEmailAuthTabButton("Microsoft-Account", isOAuth, EMAIL_TAB_ACTIVE);
            oauthTabButtonRef[0] = oauthTabButton;
            
            tabPanel.add(smtpTabButton);
            tabPanel.add(oauthTabButton);
            
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.WEST;  // linksbündig
            panel.add(tabPanel, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
            
            // Container für SMTP-Panel und OAuth-Panel mit CardLayout
            CardLayout emailTabCardLayout = new CardLayout();
            // Cards are keyed "SMTP" and "OAUTH". The tab listeners and the initial selection
            // below use the same strings, so renaming a card means changing each of those calls.
            JPanel tabContentPanel = ConfigEditorLayoutSupport.createCardPanel(emailTabCardLayout);
            tabContentPanel.setOpaque(false);
            tabContentPanelRef[0] = tabContentPanel;
            
            // SMTP-Panel
            JPanel smtpPanel = createSMTPPanel(panel);
            smtpPanelRef[0] = smtpPanel;
            currentSMTPPanel = smtpPanel;
            
            // OAuth-Panel
            JPanel oauthPanel = createOAuthPanel(panel, smtpPanel);
            // The OAuth panel receives the SMTP panel so its connect and disconnect handlers can
            // refresh SMTP state. The SMTP panel's handlers reach the OAuth panel later through
            // currentOAuthPanel instead.
            oauthPanelRef[0] = oauthPanel;
            currentOAuthPanel = oauthPanel;
            
            // Wrapper-Panels: Panels am Zeilenanfang ausrichten
            JPanel smtpWrapper = new JPanel(new BorderLayout());
            // Each panel sits at LINE_START of a BorderLayout wrapper, so it keeps its preferred
            // width at the left edge instead of being stretched across the card.
            smtpWrapper.setOpaque(false);
            smtpWrapper.add(smtpPanel, BorderLayout.LINE_START);
            
            JPanel oauthWrapper = new JPanel(new BorderLayout());
            oauthWrapper.setOpaque(false);
            oauthWrapper.add(oauthPanel, BorderLayout.LINE_START);
            
            // Alle wrapper zum CardLayout hinzufügen
            tabContentPanel.add(smtpWrapper, "SMTP");
            tabContentPanel.add(oauthWrapper, "OAUTH");
            
            // Initialen Zustand setzen (basierend auf E-Mail-Versand aktivieren)
            boolean emailEnabled = core.ExternalServicesConfig.isSMTPEnabled();
            // Tab and panel enablement is first applied from the e-mail enable flag, then narrowed
            // by the API-key gate once its references are set. In the reverse order, the first
            // call would re-enable what the gate had turned off.
            updateEmailTabsState(emailEnabled, smtpTabButton, oauthTabButton, tabContentPanel, smtpPanel, oauthPanel);
            // Refs für updateEmailSectionByApiKey() (E-Mail-Bereich abhängig von API-Key + Test)
            smtpTabButtonRefForApiKey = smtpTabButton;
            oauthTabButtonRefForApiKey = oauthTabButton;
            tabContentPanelRefForApiKey = tabContentPanel;
            smtpPanelRefForApiKey = smtpPanel;
            oauthPanelRefForApiKey = oauthPanel;
            updateEmailSectionByApiKey();
            
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weighty = 0;
            gbc.insets = new Insets(6, 0, 6, 12);
            panel.add(tabContentPanel, gbc);
            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            gbc.gridy++;
            
            // Tab-Wechsel Funktionalität
            CardLayout cardLayout = (CardLayout) tabContentPanel.getLayout();
            smtpTabButton.addActionListener(e -> {
                cardLayout.show(tabContentPanel, "SMTP");
                // Auswahl: PASSWORD (SMTP)
                ExternalServicesConfig.setExternalServiceValue("smtp.auth.method", "PASSWORD");
                ExternalServicesConfig.saveExternalServicesConfig();
                styleEmailAuthTabSelected(smtpTabButton, EMAIL_TAB_ACTIVE);
                styleEmailAuthTabUnselected(oauthTabButton);
                updateSMTPPanelState(smtpPanel);
                // Layout is recomputed last, after the card and the tab borders have changed.
                gui.panel.ConfigEditorLayoutSupport.revalidateAfterCardSwitch(tabContentPanel);
            });
            
            oauthTabButton.addActionListener(e -> {
                cardLayout.show(tabContentPanel, "OAUTH");
                // Auswahl: OAUTH
                ExternalServicesConfig.setExternalServiceValue("smtp.auth.method", "OAUTH");
                ExternalServicesConfig.saveExternalServicesConfig();
                styleEmailAuthTabSelected(oauthTabButton, EMAIL_TAB_ACTIVE);
                styleEmailAuthTabUnselected(smtpTabButton);
                updateOAuthPanelState(oauthPanel);
                gui.panel.ConfigEditorLayoutSupport.revalidateAfterCardSwitch(tabContentPanel);
            });
            
            // Initialen Panel anzeigen (Tab-Stil bereits bei Erstellung angewendet)
            if (isOAuth) {
                // The initial card follows the stored method. The button styles were already
                // chosen from isOAuth when the buttons were created, so no style call is needed
                // here.
                cardLayout.show(tabContentPanel, "OAUTH");
            } else {
                cardLayout.show(tabContentPanel, "SMTP");
            }
            
            gbc.gridx = 0; gbc.gridwidth = 4; gbc.weightx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(javax.swing.Box.createVerticalStrut(10), gbc);
            gbc.gridy++;
            JSeparator separatorEmail = new JSeparator(SwingConstants.HORIZONTAL);
            separatorEmail.setForeground(Config.getAppBorderColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(separatorEmail, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
            panel.add(javax.swing.Box.createVerticalStrut(10), gbc);

            gbc.gridy++;
            // ===== SMS Services =====
            // Abschnittsüberschrift: SMS-Versand
            JLabel smsTitle = new JLabel("SMS-Versand (ASPSMS)");
            smsTitle.setFont(Config.getAppFontH4());
            smsTitle.setForeground(Config.getAppTextColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(smsTitle, gbc);
            gbc.gridwidth = 1;

            gbc.gridy++;
            // ASPSMS aktivieren
            addDiensteCentralEntry(panel, gbc, "ASPSMS aktivieren",
                    core.ExternalServicesConfig.isASPSMSEnabled() ? "true" : "false",
                    "aspsms.enabled", "Aktiviert den SMS-Versand über ASPSMS");

            // ASPSMS Userkey
            String userkey = core.ExternalServicesConfig.getASPSMSUserkey();
            // A null userkey shows as an empty text field. The central-entry save skips empty
            // text, so an empty field leaves the stored userkey as it was.
            if (userkey == null) userkey = "";
            addDiensteCentralEntry(panel, gbc, "ASPSMS Userkey", userkey,
                    "aspsms.userkey", "ASPSMS Userkey");

            // ASPSMS Passwort (sensitiv, verschlüsselt gespeichert)
            addExternalServicePasswordEntry(panel, gbc, "ASPSMS Passwort", "aspsms.password",
                    "ASPSMS API-Passwort (wird verschlüsselt gespeichert)");

            // ASPSMS Absendernummer
            String originator = core.ExternalServicesConfig.getASPSMSOriginator();
            if (originator == null) originator = "";
            JLabel originatorLabel = ConfigGUIUtils.createConfigEntryLabel("ASPSMS Absendernummer");
            originatorLabel.setToolTipText("Absendernummer für SMS (z.B. +41791234567)");
            // The stored originator is shown already normalised by formatPhoneNumber, and losing
            // focus normalises whatever was typed; for example, "079 123 45 67" becomes
            // "+41791234567".
            JTextField originatorField = new JTextField(formatPhoneNumber(originator));
            originatorField.setEditable(true);
            ConfigGUIUtils.applyConfigInputSize(originatorField);
            originatorField.setToolTipText("Absendernummer für SMS (z.B. +41791234567)");
            originatorField.addFocusListener(new java.awt.event.FocusAdapter() {
                @Override
                public void focusLost(java.awt.event.FocusEvent e) {
                    originatorField.setText(formatPhoneNumber(originatorField.getText().trim()));
                }
            });
            gui.panel.ConfigEditorLayoutSupport.applyConfigRowLayout(gbc,
                    12, 24);
            ConfigFormRowBuilder.addLabelValueRow(panel, gbc, originatorLabel, originatorField);
            // The originator is written only on tab save. It is normalised again; an empty value
            // returns true without writing, and an invalid one shows a warning and returns false,
            // which skips the remaining save actions and the config write.
            diensteSaveActions.add(() -> {
                String formatted = formatPhoneNumber(originatorField.getText().trim());
                originatorField.setText(formatted);
                if (formatted.isEmpty()) return true;
                String validationError = validatePhoneNumber(formatted);
                if (validationError != null) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(panel), validationError, "Ungültige Absendernummer", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                core.ExternalServicesConfig.setExternalServiceValue("aspsms.originator", formatted);
                return true;
            });

            // Test-SMS-Button (nur Nummer, Text wird automatisch generiert)
            JLabel testSmsLabel = ConfigGUIUtils.createConfigEntryLabel("Test-SMS");
            testSmsLabel.setToolTipText("Sendet eine Test-SMS an die eingegebene Nummer.");
            JButton testSMSButton = ConfigGUIUtils.createConfigActionButton("Test-SMS senden");
            testSMSButton.setFocusPainted(false);

            JLabel smsTestStatusLabel = new JLabel();
            // The fixed 24x36 size reserves room for the 20 px status icon, so the button does not
            // shift when the icon appears.
            smsTestStatusLabel.setPreferredSize(new Dimension(24, 36));

            // Wenn SMS bereits getestet wurde, Icon laden
            if (core.ExternalServicesConfig.isSMSTested()) {
                // The check icon shows the persisted SMS-tested flag. Only a successful test send
                // below sets it, and a failed send does not remove it.
                ImageIcon cloudCheckIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-check.svg", 20, 20);
                if (cloudCheckIcon != null) {
                    smsTestStatusLabel.setIcon(cloudCheckIcon);
                }
            }

            // Button und Icon in horizontalem Panel (BoxLayout für vertikale Mitte)
            JPanel testSmsButtonPanel = new JPanel();
            // A BoxLayout along the X axis, with CENTER_ALIGNMENT on both children, centres the 36
            // px status label vertically against the button.
            testSmsButtonPanel.setLayout(new javax.swing.BoxLayout(testSmsButtonPanel, javax.swing.BoxLayout.X_AXIS));
            testSmsButtonPanel.setOpaque(false);
            testSMSButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            smsTestStatusLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
            testSmsButtonPanel.add(testSMSButton);
            testSmsButtonPanel.add(javax.swing.Box.createHorizontalStrut(5));
            testSmsButtonPanel.add(smsTestStatusLabel);

            // Test-SMS Button (2 Spalten: Label, Button)
            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.gridx = 0; panel.add(testSmsLabel, gbc);
            gbc.gridx = 1; panel.add(testSmsButtonPanel, gbc);
            gbc.gridy++;

            // Opens a modal dialog for the recipient number. The dialog is disposed before the
            // send starts, and the send itself runs on the host executor while the button is
            // disabled and relabelled until the result arrives on the event thread.
            testSMSButton.addActionListener(e -> {
                // Minimalistischer Dialog für Telefonnummer
                JDialog smsDialog = new JDialog(
                    (java.awt.Frame) SwingUtilities.getWindowAncestor(panel),
                    "Test-SMS-Nummer eingeben", true);
                // The size is set again further down, after the content pane is installed;
                // setSize(450, 210) is the one that applies.
                smsDialog.setSize(450, 180);
                java.awt.Window smsOwner = SwingUtilities.getWindowAncestor(panel);
                smsDialog.setLocationRelativeTo(smsOwner != null ? smsOwner : null);
                smsDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                JPanel smsDialogPanel = new JPanel(new GridBagLayout());
                smsDialogPanel.setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));
                GridBagConstraints dialogGbc = new GridBagConstraints();
                dialogGbc.insets = new Insets(5, 5, 5, 5);
                dialogGbc.anchor = GridBagConstraints.WEST;

                // Label
                dialogGbc.gridx = 0;
                dialogGbc.gridy = 0;
                JLabel smsDialogLabel = new JLabel("Empfänger-Telefonnummer:");
                smsDialogLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
                smsDialogPanel.add(smsDialogLabel, dialogGbc);

                // Textfeld
                dialogGbc.gridx = 0;
                dialogGbc.gridy = 1;
                dialogGbc.fill = GridBagConstraints.HORIZONTAL;
                dialogGbc.weightx = 1.0;
                JTextField phoneInputField = new JTextField(30);
                phoneInputField.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12));
                phoneInputField.setPreferredSize(new Dimension(500, 35));
                phoneInputField.setToolTipText("Telefonnummer im Format +41791234567");
                phoneInputField.selectAll();
                smsDialogPanel.add(phoneInputField, dialogGbc);

                // Validierungs-Hinweis
                dialogGbc.gridx = 0;
                dialogGbc.gridy = 2;
                dialogGbc.fill = GridBagConstraints.HORIZONTAL;
                dialogGbc.weightx = 1.0;
                dialogGbc.anchor = GridBagConstraints.WEST;
                JLabel smsValidationLabel = new JLabel(" ");
                smsValidationLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11));
                smsValidationLabel.setForeground(new Color(200, 60, 60));
                smsDialogPanel.add(smsValidationLabel, dialogGbc);

                // Auto-Formatierung: bei Fokusverlust formatieren + validieren
                phoneInputField.addFocusListener(new java.awt.event.FocusAdapter() {
                    @Override
                    public void focusLost(java.awt.event.FocusEvent evt) {
                        // On focus loss, the text is replaced only when formatting leaves
                        // something. For example, "abc" formats to "", so the field keeps "abc"
                        // and the label shows the error about the leading "+", rather than the
                        // field being blanked.
                        String formatted = formatPhoneNumber(phoneInputField.getText().trim());
                        if (!formatted.isEmpty()) {
                            phoneInputField.setText(formatted);
                        }
                        String error = validatePhoneNumber(phoneInputField.getText().trim());
                        smsValidationLabel.setText(error != null ? error : " ");
                    }
                });

                // Buttons
                dialogGbc.gridx = 0;
                dialogGbc.gridy = 3;
                dialogGbc.fill = GridBagConstraints.NONE;
                dialogGbc.weightx = 0;
                dialogGbc.anchor = GridBagConstraints.CENTER;
                JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
                buttonPanel.setOpaque(false);

                JButton sendButton = new JButton("Senden");
                sendButton.setPreferredSize(new Dimension(120, 35));
                sendButton.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
                sendButton.setBackground(new Color(240, 240, 240));
                sendButton.setForeground(Color.BLACK);
                sendButton.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(200, 200, 200)),
                    BorderFactory.createEmptyBorder(5, 10, 5, 10)
                ));
                sendButton.setFocusPainted(false);

                JButton cancelButton = new JButton("Abbrechen");
                cancelButton.setPreferredSize(new Dimension(120, 35));
                cancelButton.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
                cancelButton.setBackground(new Color(240, 240, 240));
                cancelButton.setForeground(Color.BLACK);
                cancelButton.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(200, 200, 200)),
                    BorderFactory.createEmptyBorder(5, 10, 5, 10)
                ));
                cancelButton.setFocusPainted(false);

                buttonPanel.add(sendButton);
                buttonPanel.add(cancelButton);
                smsDialogPanel.add(buttonPanel, dialogGbc);

                smsDialog.setContentPane(smsDialogPanel);
                smsDialog.setSize(450, 210);

                // Enter-Taste im Textfeld sendet
                phoneInputField.addActionListener(evt -> sendButton.doClick());

                // Button-Handler
                cancelButton.addActionListener(evt -> smsDialog.dispose());

                // Normalises and validates again because pressing Enter reaches this handler
                // through doClick without a focus change. An invalid number keeps the dialog open,
                // shows the message and returns focus to the field.
                sendButton.addActionListener(evt -> {
                    String formatted = formatPhoneNumber(phoneInputField.getText().trim());
                    phoneInputField.setText(formatted);
                    String validationError = validatePhoneNumber(formatted);
                    if (validationError != null) {
                        smsValidationLabel.setText(validationError);
                        phoneInputField.requestFocus();
                        return;
                    }
                    smsValidationLabel.setText(" ");
                    // Copied to a final local so the background task and the success message use
                    // exactly the number validated here.
                    final String phoneNumber = formatted;
                    smsDialog.dispose();

                    // Button während des Sendens deaktivieren
                    testSMSButton.setEnabled(false);
                    testSMSButton.setText("Wird gesendet...");

                    // Runs on the host executor. The message body ends with the current local time
                    // as day.month.year hours:minutes:seconds. Every Swing update goes through
                    // invokeLater, and both the result path and the exception path restore the
                    // button's text and enabled state.
                    host.getExecutorService().submit(() -> {
                        try {
                            // Text wird automatisch generiert
                            String message = "Dies ist eine Test-SMS von Mustersoft.\n\n"
                                    + "Wenn Sie diese SMS erhalten haben, funktioniert der SMS-Versand korrekt.\n\n"
                                    + "Gesendet am: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
                            
                            ASPSMSService.SendResult result = ASPSMSService.sendSMS(phoneNumber, message);

                            SwingUtilities.invokeLater(() -> {
                                testSMSButton.setEnabled(true);
                                testSMSButton.setText("Test-SMS senden");
                                
                                // Success persists the SMS-tested flag before refreshing the
                                // verification sections, because both refresh methods read that
                                // flag from the config.
                                if (result.isSuccess()) {
                                    // SMS-Status auf getestet setzen und speichern
                                    core.ExternalServicesConfig.setSMSTested(true);
                                    core.ExternalServicesConfig.saveExternalServicesConfig();
                                    
                                    // Verifizierungs-Sektion aktualisieren
                                    updateSMSVerificationSectionByTested();
                                    updateVerificationSectionsByInternet();
                                    
                                    // Icon anzeigen
                                    ImageIcon cloudOk = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-check.svg", 20, 20);
                                    if (cloudOk != null) {
                                        smsTestStatusLabel.setIcon(cloudOk);
                                    }
                                    
                                    java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(panel);
                                    JOptionPane.showMessageDialog(parentWindow != null ? parentWindow : panel,
                                            "Test-SMS erfolgreich gesendet!\n\n"
                                            + "Empfänger: " + phoneNumber + "\n\n"
                                            + "Bitte prüfen Sie Ihre Nachrichten.\n\n"
                                            + "SMS-Verifizierung ist jetzt verfügbar.",
                                            "Test-SMS gesendet", JOptionPane.INFORMATION_MESSAGE);
                                } else {
                                    JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                                            "Test-SMS konnte nicht gesendet werden.\n\n"
                                            + "Fehler: " + result.getMessage() + "\n\n"
                                            + "Bitte prüfen Sie:\n"
                                            + "- Internetverbindung\n"
                                            + "- ASPSMS-Konfiguration ist korrekt\n"
                                            + "- Userkey und Passwort sind korrekt\n"
                                            + "- Telefonnummer ist korrekt (Format: +41791234567)\n\n"
                                            + "Weitere Details finden Sie in den Logs.",
                                            "Test-SMS fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
                                }
                            });

                        } catch (Exception ex) {
                            // Exceptions from the send are logged and reported in a dialog; the
                            // SMS-tested flag and the status icon are left as they were.
                            logger.logError("Unerwarteter Fehler beim Senden der Test-SMS", ex);
                            SwingUtilities.invokeLater(() -> {
                                testSMSButton.setEnabled(true);
                                testSMSButton.setText("Test-SMS senden");
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                                        "Fehler beim Senden der Test-SMS:\n" + ex.getMessage() + "\n\n"
                                        + "Bitte prüfen Sie die Logs für weitere Details.",
                                        "Fehler", JOptionPane.ERROR_MESSAGE);
                            });
                        }
                    });
                });

                smsDialog.setVisible(true);
                phoneInputField.requestFocus();
            });

            // ASPSMS Konto-Info
            gbc.gridx = 0; gbc.gridwidth = 4; gbc.weightx = 0;
            JLabel kontoInfoLabel = ConfigGUIUtils.createConfigEntryLabel("ASPSMS Konto");
            kontoInfoLabel.setToolTipText("Zeigt Kontodetails und Guthaben des ASPSMS-Kontos an");
            JButton kontoInfoButton = UIUtils.createStandardAdminButton("Konto-Info anzeigen", 200);
            kontoInfoButton.setFocusPainted(false);
            // Info-Icon setzen
            ImageIcon infoSvgBtn = SvgLoader.loadSvgIcon("/rsc/Icon/svg/info.svg", 16, 16);
            if (infoSvgBtn != null) {
                kontoInfoButton.setIcon(infoSvgBtn);
                kontoInfoButton.setIconTextGap(6);
            }
            
            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.gridx = 0; panel.add(kontoInfoLabel, gbc);
            gbc.gridx = 1; panel.add(kontoInfoButton, gbc);
            gbc.gridy++;
            
            // ASPSMS Konto-Info Dialog
            kontoInfoButton.addActionListener(ev -> {
                gui.dialog.ASPSMSKontoDialog.showDialog(
                    SwingUtilities.getWindowAncestor(panel)
                );
            });

            // ===== End SMS Services =====
            
            gbc.gridx = 0; gbc.gridwidth = 4; gbc.weightx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(javax.swing.Box.createVerticalStrut(10), gbc);
            gbc.gridy++;
            JSeparator separator2 = new JSeparator(SwingConstants.HORIZONTAL);
            separator2.setForeground(Config.getAppBorderColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(separator2, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
            panel.add(javax.swing.Box.createVerticalStrut(10), gbc);

            // ===== Verification Services =====
            gbc.gridy++;
            
            // Hinweis ohne Internet (E-Mail/SMS-Verifizierung nicht verfügbar)
            JLabel verificationNoInternetHint = new JLabel("Ohne Internetverbindung sind E-Mail- und SMS-Verifizierung nicht verfügbar.");
            verificationNoInternetHint.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12));
            verificationNoInternetHint.setForeground(Config.getAppLabelDisabledColor());
            // Kept so updateVerificationSectionsByInternet() can show the hint only while no
            // internet connection is reported.
            verificationNoInternetHintRef = verificationNoInternetHint;
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(verificationNoInternetHint, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
            
            // SMS-Verifizierung Sektion
            JPanel smsVerificationPanel = new JPanel(new GridBagLayout());
            smsVerificationPanel.setOpaque(false);
            // The SMS verification rows live in their own GridBagLayout panel with its own
            // constraints, so one setPanelEnabled call on smsVerificationPanelRef enables or
            // disables the whole section.
            GridBagConstraints gbcSms = ConfigGUIUtils.createConfigGridBagConstraints();
            gbcSms.gridx = 0; gbcSms.gridy = 0;
            
            JLabel smsVerificationTitle = new JLabel("SMS-Verifizierung");
            smsVerificationTitle.setFont(Config.getAppFontH4());
            smsVerificationTitle.setForeground(Config.getAppTextColor());
            gbcSms.gridwidth = 4;
            gbcSms.insets = new Insets(0, 0, 12, 0);
            smsVerificationPanel.add(smsVerificationTitle, gbcSms);
            gbcSms.gridwidth = 1;
            gbcSms.insets = new Insets(6, 12, 6, 12);
            gbcSms.gridy++;
            
            // The two Ja/Nein rows save at once when changed. Code length and validity are
            // numbers, so they become text fields that are written only on tab save; for example,
            // a length of "6" is a text field.
            addDiensteCentralEntry(smsVerificationPanel, gbcSms, "SMS-Verifizierung aktivieren",
                    core.ExternalServicesConfig.isSMSVerificationEnabled() ? "true" : "false",
                    "sms.verification.enabled", "Aktiviert die SMS-Verifizierung");
            
            // SMS-Verifizierung erforderlich
            addDiensteCentralEntry(smsVerificationPanel, gbcSms, "SMS-Verifizierung erforderlich",
                    core.ExternalServicesConfig.isSMSVerificationRequired() ? "true" : "false",
                    "sms.verification.required", "Macht die SMS-Verifizierung zur Pflicht");
            
            addDiensteCentralEntry(smsVerificationPanel, gbcSms, "SMS-Code-Länge",
                    String.valueOf(core.ExternalServicesConfig.getSMSVerificationCodeLength()),
                    "sms.verification.code.length", "Länge des Verifizierungscodes (z.B. 6)");
            
            addDiensteCentralEntry(smsVerificationPanel, gbcSms, "SMS-Code-Gültigkeit (Minuten)",
                    String.valueOf(core.ExternalServicesConfig.getSMSVerificationCodeValidityMinutes()),
                    "sms.verification.code.validity.minutes", "Gültigkeitsdauer des Codes in Minuten (z.B. 10)");
            
            // A null template falls back to a default containing the {CODE} placeholder. Because
            // its key contains "template", addExternalServiceConfigEntry builds a preview label
            // with an edit dialog instead of a text field.
            String smsTemplate = core.ExternalServicesConfig.getSMSVerificationMessageTemplate();
            if (smsTemplate == null) {
                smsTemplate = "Ihr Verifizierungscode: {CODE}";
            }
            addExternalServiceConfigEntry(smsVerificationPanel, gbcSms, "SMS-Nachrichtenvorlage",
                    smsTemplate, "sms.verification.message.template",
                    "Nachrichtenvorlage für SMS (verwenden Sie {CODE} als Platzhalter)");
            
            smsVerificationPanelRef = smsVerificationPanel;
            gbc.gridx = 0; gbc.gridwidth = 4; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
            gbc.insets = new Insets(6, 0, 6, 12);
            panel.add(smsVerificationPanel, gbc);
            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.gridwidth = 1;
            gbc.gridy++;
            // Both refreshes run here, after the SMS panel reference is set. The internet refresh
            // runs again further down, once the e-mail panel reference exists.
            updateSMSVerificationSectionByTested();
            updateVerificationSectionsByInternet();
            
            // Trennlinie zwischen SMS-VZ und E-Mail-VZ
            gbc.gridx = 0; gbc.gridwidth = 4; gbc.weightx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(javax.swing.Box.createVerticalStrut(10), gbc);
            gbc.gridy++;
            JSeparator separator3 = new JSeparator(SwingConstants.HORIZONTAL);
            separator3.setForeground(Config.getAppBorderColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(separator3, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
            panel.add(javax.swing.Box.createVerticalStrut(10), gbc);
            gbc.gridy++;
            
            // E-Mail-Verifizierung Sektion
            JPanel emailVerificationPanel = new JPanel(new GridBagLayout());
            emailVerificationPanel.setOpaque(false);
            GridBagConstraints gbcEmail = ConfigGUIUtils.createConfigGridBagConstraints();
            gbcEmail.gridx = 0; gbcEmail.gridy = 0;
            
            JLabel emailVerificationTitle = new JLabel("E-Mail-Verifizierung");
            emailVerificationTitle.setFont(Config.getAppFontH4());
            emailVerificationTitle.setForeground(Config.getAppTextColor());
            gbcEmail.gridwidth = 4;
            gbcEmail.insets = new Insets(0, 0, 12, 0);
            emailVerificationPanel.add(emailVerificationTitle, gbcEmail);
            gbcEmail.gridwidth = 1;
            gbcEmail.insets = new Insets(6, 12, 6, 12);
            gbcEmail.gridy++;
            
            addDiensteCentralEntry(emailVerificationPanel, gbcEmail, "E-Mail-Verifizierung aktivieren",
                    core.ExternalServicesConfig.isEmailVerificationEnabled() ? "true" : "false",
                    "email.verification.enabled", "Aktiviert die E-Mail-Verifizierung");
            
            // E-Mail-Verifizierung erforderlich
            addDiensteCentralEntry(emailVerificationPanel, gbcEmail, "E-Mail-Verifizierung erforderlich",
                    core.ExternalServicesConfig.isEmailVerificationRequired() ? "true" : "false",
                    "email.verification.required", "Macht die E-Mail-Verifizierung zur Pflicht");
            
            addDiensteCentralEntry(emailVerificationPanel, gbcEmail, "E-Mail-Code-Länge",
                    String.valueOf(core.ExternalServicesConfig.getEmailVerificationCodeLength()),
                    "email.verification.code.length", "Länge des Verifizierungscodes (z.B. 6)");
            
            addDiensteCentralEntry(emailVerificationPanel, gbcEmail, "E-Mail-Code-Gültigkeit (Minuten)",
                    String.valueOf(core.ExternalServicesConfig.getEmailVerificationCodeValidityMinutes()),
                    "email.verification.code.validity.minutes", "Gültigkeitsdauer des Codes in Minuten (z.B. 10)");
            
            String emailTemplate = core.ExternalServicesConfig.getEmailVerificationMessageTemplate();
            if (emailTemplate == null) {
                emailTemplate = "Ihr Verifizierungscode: {CODE}";
            }
            addExternalServiceConfigEntry(emailVerificationPanel, gbcEmail, "E-Mail-Nachrichtenvorlage",
                    emailTemplate, "email.verification.message.template",
                    "Nachrichtenvorlage für E-Mail (verwenden Sie {CODE} als Platzhalter)");
            
            emailVerificationPanelRef = emailVerificationPanel;
            gbc.gridx = 0; gbc.gridwidth = 4; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
            gbc.insets = new Insets(6, 0, 6, 12);
            panel.add(emailVerificationPanel, gbc);
            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.gridwidth = 1;
            gbc.gridy++;
            
            // Second run of the internet check, now with emailVerificationPanelRef set, so the
            // e-mail section also gets its initial state.
            updateVerificationSectionsByInternet();
            
            // ===== End Verification Services =====
            
            gbc.gridy++;
            // The closing strut uses bottomInset (24 px) as extra space below the last section.
            panel.add(javax.swing.Box.createVerticalStrut(bottomInset), gbc);

            // Runs every deferred save action in build order and stops at the first one that does
            // not return TRUE; a null result also counts as a stop. In that case nothing is
            // written and no success is shown. Only when all actions pass is the config written
            // once, followed by an error dialog on failure or the host's success notice.
            host.registerTabSaveAction("dienste", () -> {
                for (Supplier<Boolean> aktion : diensteSaveActions) {
                    if (!Boolean.TRUE.equals(aktion.get())) {
                        return;
                    }
                }
                if (!core.ExternalServicesConfig.saveExternalServicesConfig()) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                            "Fehler beim Speichern der Dienste-Einstellungen.", "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                host.showSaveSuccess();
            });
            // Called after every field has been registered, so the host can align the tab's dirty
            // state with the values the page now shows.
            host.dirtyState().syncTabAfterUiSettled("dienste");

            return panel;
        }
    
    /**
     * Erstellt das SMTP-Panel mit allen SMTP-spezifischen Feldern (Zeilenaufbau wie OAuth-Panel).
     * @param parentPanel Das übergeordnete Panel (Dienste-Bereich), Elternelement für Dialoge
     */
    private JPanel createSMTPPanel(final JPanel parentPanel) {
        // SMTP-Panel für Felder
        JPanel smtpPanel = new JPanel(new GridBagLayout());
        smtpPanel.setOpaque(false);
        // Rows here are built with addExternalServiceConfigEntry, so each one has its own save
        // button and is written at once instead of waiting for the tab save.
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        // Zeilenaufbau: Label, Inputfeld, Button, Status-Label
        String smtpHost = core.ExternalServicesConfig.getSMTPHost();
        // A null host falls back to a fixed default host name. It is shown in the field and stored
        // only when the row's save button is pressed.
        if (smtpHost == null) smtpHost = "smtp.office365.com";
        addExternalServiceConfigEntry(smtpPanel, gbc, "SMTP-Host", smtpHost, "smtp.host", "SMTP-Server-Adresse (z.B. smtp.office365.com)");
        
        // The port getter returns a number, so this row becomes a plain text field whose trimmed
        // text is stored when saved.
        String smtpPort = String.valueOf(core.ExternalServicesConfig.getSMTPPort());
        addExternalServiceConfigEntry(smtpPanel, gbc, "SMTP-Port", smtpPort, "smtp.port", "SMTP-Port (z.B. 587 für STARTTLS, 465 für SSL)");
        
        String smtpUsername = core.ExternalServicesConfig.getSMTPUsername();
        if (smtpUsername == null) smtpUsername = "";
        addExternalServiceConfigEntry(smtpPanel, gbc, "SMTP-Benutzername", smtpUsername, "smtp.username", "E-Mail-Adresse für SMTP-Authentifizierung");
        
        // SMTP-Passwort verwenden addExternalServicePasswordEntry (verschlüsselt)
        addExternalServicePasswordEntry(smtpPanel, gbc, "SMTP-Passwort", "smtp.password", "SMTP-Passwort (wird verschlüsselt gespeichert)");
        
        String fromEmail = core.ExternalServicesConfig.getSMTPFromEmail();
        if (fromEmail == null) fromEmail = "";
        addExternalServiceConfigEntry(smtpPanel, gbc, "Absender-E-Mail", fromEmail, "smtp.from.email", "E-Mail-Adresse des Absenders");
        
        String fromName = core.ExternalServicesConfig.getSMTPFromName();
        // A null sender name falls back to a fixed default name, shown in the field until saved.
        if (fromName == null) fromName = "Mustersoft";
        addExternalServiceConfigEntry(smtpPanel, gbc, "Absender-Name", fromName, "smtp.from.name", "Name des Absenders");
        
        // Booleans are passed as "true"/"false", so addExternalServiceConfigEntry renders them as
        // Ja/Nein combo boxes with their own save buttons.
        addExternalServiceConfigEntry(smtpPanel, gbc, "STARTTLS aktivieren", 
                core.ExternalServicesConfig.isSMTPStartTLSEnabled() ? "true" : "false", 
                "smtp.starttls.enable", "Aktiviert STARTTLS-Verschlüsselung");
        
        addExternalServiceConfigEntry(smtpPanel, gbc, "SSL aktivieren", 
                core.ExternalServicesConfig.isSMTPSSLEnabled() ? "true" : "false", 
                "smtp.ssl.enable", "Aktiviert SSL-Verschlüsselung");
        
        // Testmail-Button vorbereiten (wird unten zum SMTP-Panel hinzugefügt)
        JButton testMailButton = UIUtils.createStandardAdminButton("Testmail senden", 150);
        
        // Prüfe initialen Zustand für Testmail-Button: nur wenn OAuth NICHT aktiv ist UND SMTP konfiguriert ist
        String testFromEmail = core.ExternalServicesConfig.getSMTPFromEmail();
        // The test button starts enabled only when no OAuth connection is reported for the sender
        // address and both the SMTP username and password are non-blank. updateSMTPPanelState()
        // applies the same rule later and additionally requires a reachable server.
        boolean testIsOAuthActive = OAuthCallbackHandler.checkOAuthConnectionStatus(testFromEmail);
        String testSmtpUsername = core.ExternalServicesConfig.getSMTPUsername();
        String testSmtpPassword = core.ExternalServicesConfig.getSMTPPassword();
        boolean testIsSMTPConfigured = testSmtpUsername != null && !testSmtpUsername.trim().isEmpty() &&
                                       testSmtpPassword != null && !testSmtpPassword.trim().isEmpty();
        testMailButton.setEnabled(!testIsOAuthActive && testIsSMTPConfigured);
        
        // Testmail-Button Handler
        testMailButton.addActionListener(e -> {
            // Dialog für Testmail-Empfänger anzeigen
            JDialog emailDialog = new JDialog(
                (java.awt.Frame) SwingUtilities.getWindowAncestor(parentPanel),
                "Testmail-Adresse eingeben", true);
            // The dialog is centred on the screen through setLocationRelativeTo(null), and the
            // recipient field is prefilled with the stored sender address when one is set.
            emailDialog.setSize(550, 220);
            emailDialog.setLocationRelativeTo(null);
            emailDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            JPanel emailDialogPanel = new JPanel(new GridBagLayout());
            emailDialogPanel.setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));
            GridBagConstraints dialogGbc = new GridBagConstraints();
            dialogGbc.insets = new Insets(5, 5, 5, 5);
            dialogGbc.anchor = GridBagConstraints.WEST;

            // Label
            dialogGbc.gridx = 0;
            dialogGbc.gridy = 0;
            JLabel emailDialogLabel = new JLabel("Empfänger-E-Mail-Adresse:");
            emailDialogLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
            emailDialogPanel.add(emailDialogLabel, dialogGbc);

            // Textfeld
            dialogGbc.gridx = 0;
            dialogGbc.gridy = 1;
            dialogGbc.fill = GridBagConstraints.HORIZONTAL;
            dialogGbc.weightx = 1.0;
            JTextField emailInputField = new JTextField(30);
            emailInputField.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12));
            emailInputField.setPreferredSize(new Dimension(500, 35));
            // E-Mail-Adresse vorausfüllen (Absender-E-Mail-Adresse)
            String suggestedEmail = core.ExternalServicesConfig.getSMTPFromEmail();
            if (suggestedEmail != null && !suggestedEmail.trim().isEmpty()) {
                emailInputField.setText(suggestedEmail);
            }
            emailInputField.selectAll();
            emailDialogPanel.add(emailInputField, dialogGbc);

            // Buttons
            dialogGbc.gridx = 0;
            dialogGbc.gridy = 2;
            dialogGbc.fill = GridBagConstraints.NONE;
            dialogGbc.weightx = 0;
            dialogGbc.anchor = GridBagConstraints.CENTER;
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
            buttonPanel.setOpaque(false);

            JButton sendButton = new JButton("Senden");
            sendButton.setPreferredSize(new Dimension(120, 35));
            sendButton.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
            sendButton.setBackground(new Color(240, 240, 240));
            sendButton.setForeground(Color.BLACK);
            sendButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
            ));
            sendButton.setFocusPainted(false);

            JButton cancelButton = new JButton("Abbrechen");
            cancelButton.setPreferredSize(new Dimension(120, 35));
            cancelButton.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
            cancelButton.setBackground(new Color(240, 240, 240));
            cancelButton.setForeground(Color.BLACK);
            cancelButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
            ));
            cancelButton.setFocusPainted(false);

            buttonPanel.add(sendButton);
            buttonPanel.add(cancelButton);
            emailDialogPanel.add(buttonPanel, dialogGbc);

            emailDialog.setContentPane(emailDialogPanel);

            // Enter-Taste im Textfeld sendet
            emailInputField.addActionListener(evt -> sendButton.doClick());

            // Button-Handler
            cancelButton.addActionListener(evt -> emailDialog.dispose());

            // The dialog is disposed before validation, so an empty or invalid address closes it
            // and shows a warning; the user must open the dialog again to retry.
            sendButton.addActionListener(evt -> {
                String email = emailInputField.getText().trim();
                emailDialog.dispose();

                if (email.isEmpty()) {
                    JOptionPane.showMessageDialog(parentPanel,
                            "Bitte geben Sie eine E-Mail-Adresse ein.",
                            "E-Mail-Adresse erforderlich", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // E-Mail-Adresse validieren
                if (!InputValidator.isValidEmail(email)) {
                    JOptionPane.showMessageDialog(parentPanel,
                            "Bitte geben Sie eine gültige E-Mail-Adresse ein.",
                            "Ungültige E-Mail-Adresse", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // Button während des Sendens deaktivieren
                testMailButton.setEnabled(false);
                testMailButton.setText("Wird gesendet...");

                // The send runs on the host executor through EmailService.sendEmail. While the
                // button reads "Wird gesendet...", updateTestMailButtonState() cannot find it by
                // its normal label, so a panel refresh during a send leaves it untouched.
                host.getExecutorService().submit(() -> {
                    try {
                        String subject = "Testmail von Mustersoft";
                        String message = "Dies ist eine Testmail von Mustersoft.\n\n"
                                + "Wenn Sie diese E-Mail erhalten haben, funktioniert der E-Mail-Versand korrekt.\n\n"
                                + "Gesendet am: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
                        
                        boolean success = EmailService.sendEmail(email, subject, message);

                        SwingUtilities.invokeLater(() -> {
                            testMailButton.setEnabled(true);
                            testMailButton.setText("Testmail senden");
                            
                            if (success) {
                                UIUtils.showMessageDialog(parentPanel,
                                        "Testmail erfolgreich gesendet!\n\n"
                                        + "Empfänger: " + email + "\n\n"
                                        + "Bitte prüfen Sie Ihr Postfach.",
                                        "Testmail gesendet", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                UIUtils.showMessageDialog(parentPanel,
                                        "Testmail konnte nicht gesendet werden.\n\n"
                                        + "Bitte prüfen Sie:\n"
                                        + "- Internetverbindung\n"
                                        + "- SMTP-Konfiguration ist korrekt\n"
                                        + "- Benutzername und Passwort sind korrekt\n"
                                        + "- E-Mail-Adresse ist korrekt\n\n"
                                        + "Weitere Details finden Sie in den Logs.",
                                        "Testmail fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
                            }
                        });

                    } catch (Exception ex) {
                        // Exceptions are logged, the button is restored on the event thread, and
                        // the message is shown; no stored flag is changed for the SMTP test.
                        logger.logError("Fehler beim Senden der Testmail", ex);
                        SwingUtilities.invokeLater(() -> {
                            testMailButton.setEnabled(true);
                            testMailButton.setText("Testmail senden");
                            JOptionPane.showMessageDialog(parentPanel,
                                    "Fehler beim Senden der Testmail:\n" + ex.getMessage() + "\n\n"
                                    + "Bitte prüfen Sie die Logs für weitere Details.",
                                    "Fehler", JOptionPane.ERROR_MESSAGE);
                        });
                    }
                });
            });

            emailDialog.setVisible(true);
            emailInputField.requestFocus();
        });
        
        // Testmail-Zeile: Label, Abstandhalter, Button
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.fill = GridBagConstraints.NONE;
        // The test row keeps the four-column pattern: label in column 0, an empty zero-width strut
        // in column 1, and the button in column 2, top-left anchored.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        JLabel testMailLabel = ConfigGUIUtils.createConfigEntryLabel("Test-E-Mail");
        testMailLabel.setToolTipText("Sendet eine Test-E-Mail an die angegebene Adresse, um die SMTP-Konfiguration zu prüfen.");
        gbc.gridx = 0; 
        smtpPanel.add(testMailLabel, gbc);
        gbc.gridx = 1; 
        smtpPanel.add(javax.swing.Box.createHorizontalStrut(0), gbc);
        gbc.gridx = 2; 
        smtpPanel.add(testMailButton, gbc);
        gbc.gridy++;
        
        // Button "SMTP-Daten zurücksetzen" unter dem Testmail-Button
        int resetButtonWidth = Math.max(150, 200);
        JButton resetButton = UIUtils.createStandardAdminButton("SMTP-Daten zurücksetzen", resetButtonWidth);
        resetButton.setPreferredSize(new Dimension(resetButtonWidth, 36));
        resetButton.setMinimumSize(new Dimension(resetButtonWidth, 36));
        resetButton.setMaximumSize(new Dimension(resetButtonWidth, 36));
        resetButton.setBackground(new Color(255, 220, 220));
        resetButton.setToolTipText("Löscht die SMTP-Konfiguration (Benutzername und Passwort), damit OAuth aktiviert werden kann");
        
        // Button nur anzeigen, wenn SMTP-Daten vorhanden sind
        String resetSmtpUsername = core.ExternalServicesConfig.getSMTPUsername();
        String resetSmtpPassword = core.ExternalServicesConfig.getSMTPPassword();
        boolean hasSMTPData = resetSmtpUsername != null && !resetSmtpUsername.trim().isEmpty() &&
                             resetSmtpPassword != null && !resetSmtpPassword.trim().isEmpty();
        // Visible only when both username and password are non-blank at build time, and added to
        // the grid only in that case. updateSMTPPanelState() later finds it by its label among the
        // direct children of smtpPanel.
        resetButton.setVisible(hasSMTPData);
        
        // After confirmation, clears the stored username and password and saves. It then refreshes
        // the SMTP panel, which disables the test button and hides this button, and the OAuth
        // panel, whose controls depend on no SMTP credentials being stored.
        resetButton.addActionListener(e -> {
            int result = JOptionPane.showConfirmDialog(smtpPanel,
                "Möchten Sie die SMTP-Konfiguration (Benutzername und Passwort) wirklich löschen?\n\n"
                + "Dies ermöglicht die Verwendung von OAuth für den E-Mail-Versand.",
                "SMTP-Daten zurücksetzen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            
            if (result == JOptionPane.YES_OPTION) {
                // Felder löschen
                core.ExternalServicesConfig.setExternalServiceValue("smtp.username", "");
                core.ExternalServicesConfig.setSMTPPassword("");
                core.ExternalServicesConfig.saveExternalServicesConfig();
                
                // UI aktualisieren
                updateSMTPPanelState(smtpPanel);
                resetButton.setVisible(false);
                
                // OAuth-Panel aktualisieren (wird aktiviert)
                if (currentOAuthPanel != null) {
                    updateOAuthPanelState(currentOAuthPanel);
                }
                
                JOptionPane.showMessageDialog(smtpPanel,
                    "SMTP-Daten wurden gelöscht. Sie können jetzt OAuth konfigurieren.",
                    "Zurücksetzen erfolgreich",
                    JOptionPane.INFORMATION_MESSAGE);
            }
        });
        
        if (hasSMTPData) {
            gbc.gridx = 2;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            smtpPanel.add(resetButton, gbc);
            gbc.gridy++;
        }
        
        // Prüfe initialen Zustand für SMTP-Felder
        updateSMTPPanelState(smtpPanel);
        
        return smtpPanel;
    }

    /**
     * Erstellt das OAuth-Panel mit allen OAuth-spezifischen Feldern (mit Verbindung-Buttons).
     * @param parentPanel Das übergeordnete Panel (Dienste-Bereich), Elternelement für Dialoge
     * @param smtpPanel Das SMTP-Panel, dessen Zustand nach Verbinden/Trennen aktualisiert wird
     */
    private JPanel createOAuthPanel(final JPanel parentPanel, final JPanel smtpPanel) {
        // OAuth-Panel für Felder
        JPanel oauthPanel = new JPanel(new GridBagLayout());
        oauthPanel.setOpaque(false);
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        // Get current values
        String currentEmail = core.ExternalServicesConfig.getSMTPFromEmail();
        if (currentEmail == null) currentEmail = "";
        // Connection status and the stored test-mail flag decide the starting state: the address
        // field is locked when either is true, the test button is enabled only when connected, and
        // the check icon shows only when connected and a test mail has succeeded.
        boolean isConnected = OAuthCallbackHandler.checkOAuthConnectionStatus(currentEmail);
        boolean isMailVerified = core.ExternalServicesConfig.isTestMailSuccess();
        boolean lockEmailInput = isConnected || isMailVerified;

        // 1. E-Mail-Adresse
        JLabel emailLabel = ConfigGUIUtils.createConfigEntryLabel("Absender-E-Mail-Adresse");
        emailLabel.setToolTipText("Die E-Mail-Adresse, die als Absender verwendet werden soll (z.B. noreply@firma.ch)");
        JTextField emailField = new JTextField(currentEmail);
        ConfigGUIUtils.applyConfigInputSize(emailField);
        emailField.setToolTipText("Die E-Mail-Adresse, die als Absender verwendet werden soll");
        if (lockEmailInput) {
            emailField.setEditable(false);
            emailField.setEnabled(false);
            emailField.setBackground(Config.getAppInputDisabledBgColor());
            emailField.setForeground(Config.getAppLabelDisabledColor());
            emailField.setDisabledTextColor(Config.getAppLabelDisabledColor());
        } else {
            emailField.setEditable(true);
            emailField.setEnabled(true);
            emailField.setBackground(Color.WHITE);
            emailField.setForeground(Config.getAppTextColor());
        }
        
        // 2. Action-Buttons (FlowLayout horizontal)
        JButton testMailButton = UIUtils.createStandardAdminButton("Testmail senden");
        testMailButton.setEnabled(isConnected);
        
        // Status-Label für Testmail (Icon)
        JLabel testMailStatusLabel = new JLabel();
        testMailStatusLabel.setPreferredSize(new Dimension(30, 36));
        
        // Wenn Testmail erfolgreich war, Icon laden
        if (isConnected && core.ExternalServicesConfig.isTestMailSuccess()) {
            ImageIcon cloudOk = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-check.svg", 20, 20);
            if (cloudOk != null) {
                testMailStatusLabel.setIcon(cloudOk);
            }
            testMailStatusLabel.setToolTipText("Testmail erfolgreich gesendet");
        }
        
        JButton disconnectButton = UIUtils.createStandardAdminButton("Verbindung trennen");
        // Connect and disconnect are shown alternately according to the connection status;
        // updateOAuthButtonVisibility() later finds both by their labels.
        disconnectButton.setVisible(isConnected);
        
        JButton oauthButton = UIUtils.createStandardAdminButton("Mit Microsoft verbinden", 250);
        oauthButton.setVisible(!isConnected);
        
        // E-Mail-Zeile (Label + Inputfeld)
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(6, 12, 6, 12);
        oauthPanel.add(emailLabel, gbc);
        
        gbc.gridx = 1;
        oauthPanel.add(emailField, gbc);

        // Action-Buttons unter dem Inputfeld
        JPanel oauthActionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        oauthActionsPanel.setOpaque(false);
        oauthActionsPanel.add(oauthButton);
        oauthActionsPanel.add(disconnectButton);
        oauthActionsPanel.add(testMailButton);
        oauthActionsPanel.add(testMailStatusLabel);
        // The action row sits under the input in column 1, spanning three columns, so connect,
        // disconnect, test and status share one left-aligned line.
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        oauthPanel.add(oauthActionsPanel, gbc);
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;
        
        // OAuth-Button Handler
        oauthButton.addActionListener(e -> {
            // Connect flow: requires a non-empty address that matches the pattern below, stores it
            // as the sender address, requires a configured client ID, then runs the sign-in on the
            // host executor while a modal progress dialog is open.
            String email = emailField.getText().trim();
            if (email.isEmpty()) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                        "Bitte geben Sie zuerst Ihre Microsoft-E-Mail-Adresse ein.",
                        "E-Mail-Adresse erforderlich", JOptionPane.WARNING_MESSAGE);
                emailField.requestFocus();
                return;
            }
            
            // E-Mail-Adresse validieren (Mindestvalidierung)
            String emailRegex = "^[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}$";
            if (!email.matches(emailRegex)) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                        "Die eingegebene E-Mail-Adresse hat kein gültiges Format.\n\n"
                        + "Bitte geben Sie eine gültige E-Mail-Adresse ein (z.B. name@firma.ch).",
                        "Ungültige E-Mail-Adresse", JOptionPane.WARNING_MESSAGE);
                emailField.requestFocus();
                emailField.selectAll();
                return;
            }
            
            // E-Mail-Adresse speichern
            core.ExternalServicesConfig.setSMTPFromEmail(email);
            // The address is saved before the client ID check, so it stays stored even when the
            // flow is refused because the client ID is missing.
            core.ExternalServicesConfig.saveExternalServicesConfig();
            
            // Prüfe OAuth-Client-ID
            String clientId = core.ExternalServicesConfig.getSMTPOAuthClientId();
            if (clientId == null || clientId.trim().isEmpty()) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                        "OAuth Client-ID ist nicht konfiguriert.\n\n"
                        + "Bitte kontaktieren Sie den Administrator.",
                        "Konfiguration unvollständig", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // OAuth-Flow starten mit Fortschrittsanzeige
            try {
                // Fortschritts-Dialog anzeigen
                final JDialog progressDialog = new JDialog(
                    (java.awt.Frame) SwingUtilities.getWindowAncestor(parentPanel),
                    "Microsoft-Authentifizierung",
                    true); // Modal
                // The modal dialog ignores the window close button (DO_NOTHING_ON_CLOSE). It
                // closes only through Cancel or when the background flow reports back.
                progressDialog.setSize(450, 180);
                progressDialog.setLocationRelativeTo(parentPanel);
                progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                
                JPanel progressPanel = new JPanel(new BorderLayout(10, 10));
                progressPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
                
                JLabel progressLabel = new JLabel("<html><center>"
                        + "Der Browser wird geöffnet, um sich bei Microsoft anzumelden.<br><br>"
                        + "<b>Wichtig:</b> Schliessen Sie diesen Dialog nicht, bis die<br>"
                        + "Authentifizierung im Browser abgeschlossen ist."
                        + "</center></html>");
                progressLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12));
                progressPanel.add(progressLabel, BorderLayout.CENTER);
                
                // Button zum Kopieren der Authorization-URL
                JButton copyUrlButton = new JButton("URL kopieren");
                copyUrlButton.setToolTipText("Falls der Browser nicht automatisch öffnet, kopieren Sie die URL und öffnen Sie sie manuell.");
                copyUrlButton.setEnabled(false); // wird erst aktiviert, wenn URL verfügbar ist
                
                // Aktualisiere Button-Status und URL, sobald verfügbar
                javax.swing.Timer urlCheckTimer = new javax.swing.Timer(500, null);
                // Polls every 500 ms until OAuthCallbackHandler exposes an authorization URL, then
                // enables the copy button and stops itself. Cancel and the flow's completion also
                // stop it.
                urlCheckTimer.addActionListener(tick -> {
                    String authUrl = OAuthCallbackHandler.getLastAuthorizationUrl();
                    if (authUrl != null && !authUrl.isEmpty()) {
                        copyUrlButton.setEnabled(true);
                        urlCheckTimer.stop();
                    }
                });
                urlCheckTimer.start();
                
                copyUrlButton.addActionListener(ev -> {
                    String authUrl = OAuthCallbackHandler.getLastAuthorizationUrl();
                    if (authUrl != null && !authUrl.isEmpty()) {
                        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new java.awt.datatransfer.StringSelection(authUrl), null);
                        copyUrlButton.setText("Kopiert!");
                        // Shows "Kopiert!" for 2000 ms using a one-shot timer, then restores the
                        // label.
                        javax.swing.Timer resetTimer = new javax.swing.Timer(2000, evt -> {
                            copyUrlButton.setText("URL kopieren");
                        });
                        resetTimer.setRepeats(false);
                        resetTimer.start();
                    }
                });
                
                JButton cancelButton = new JButton("Abbrechen");
                JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
                buttonPanel.add(copyUrlButton);
                buttonPanel.add(cancelButton);
                progressPanel.add(buttonPanel, BorderLayout.SOUTH);
                
                progressDialog.add(progressPanel);
                
                // Flag für Abbruch
                final java.util.concurrent.atomic.AtomicBoolean dialogClosed = new java.util.concurrent.atomic.AtomicBoolean(false);
                
                // OAuth-Flow in separatem Thread starten
                Future<?> oauthFuture = host.getExecutorService().submit(() -> {
                    // The task is submitted before setVisible(true) because the modal dialog
                    // blocks this handler until it closes. Its invokeLater callbacks still run
                    // during that time, since a modal dialog keeps dispatching events.
                    try {
                        OAuthCallbackHandler.OAuthResult result = OAuthCallbackHandler.startOAuthFlowWithResult(email);
                        
                        SwingUtilities.invokeLater(() -> {
                            // dialogClosed makes the outcome handled once: after Cancel, a late
                            // result is dropped without any message, and the callback that does
                            // run disposes the dialog and sets the flag.
                            if (!dialogClosed.get()) {
                                urlCheckTimer.stop();
                                progressDialog.dispose();
                                dialogClosed.set(true);
                                
                                if (result.isSuccess()) {
                                    // On success, the connection is recorded, connect is swapped
                                    // for disconnect, test mail is enabled and the address locked.
                                    // The SMTP refresh that follows clears the stored SMTP
                                    // username and password if it now finds an active connection
                                    // for the sender address.
                                    OAuthCallbackHandler.markOAuthConnected(email);
                                    // Buttons und Felder aktualisieren
                                    oauthButton.setVisible(false);
                                    disconnectButton.setVisible(true);
                                    testMailButton.setEnabled(true);
                                    emailField.setEditable(false);
                                    emailField.setEnabled(false);
                                    // Deutlich eindeutiger grau schattieren für nicht beschreibbar
                                    emailField.setBackground(Config.getAppInputDisabledBgColor());
                                    emailField.setForeground(Config.getAppLabelDisabledColor());
                                    emailField.setDisabledTextColor(Config.getAppLabelDisabledColor());
                                    // SMTP-Panel aktualisieren (deaktivieren)
                                    updateSMTPPanelState(smtpPanel);
                                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                                            "Die Verbindung zu Microsoft wurde erfolgreich hergestellt!\n\n"
                                            + "Sie können jetzt E-Mails über Ihr Microsoft-Konto versenden.\n\n"
                                            + "Möchten Sie eine Testmail senden, um die Verbindung zu prüfen?",
                                            "Verbindung erfolgreich", JOptionPane.INFORMATION_MESSAGE);
                                } else {
                                    String errorTitle = "Authentifizierung fehlgeschlagen";
                                    // Only the status "TIMEOUT" changes the title; in both cases
                                    // the message text comes from result.getFormattedError().
                                    if ("TIMEOUT".equals(result.getStatus())) {
                                        errorTitle = "Zeitüberschreitung";
                                    }
                                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                                            result.getFormattedError(),
                                            errorTitle, JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        logger.logError("Fehler bei OAuth-Authentifizierung", ex);
                        SwingUtilities.invokeLater(() -> {
                            if (!dialogClosed.get()) {
                                urlCheckTimer.stop();
                                progressDialog.dispose();
                                dialogClosed.set(true);
                                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                                        "Fehler beim Starten der OAuth-Authentifizierung:\n" + ex.getMessage(),
                                        "Fehler", JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                });
                
                // Cancel-Button Handler
                cancelButton.addActionListener(evt -> {
                    // Cancel sets the flag first so a result arriving afterwards is ignored, then
                    // stops polling, closes the dialog and tries to interrupt the worker through
                    // cancel(true).
                    dialogClosed.set(true);
                    urlCheckTimer.stop();
                    progressDialog.dispose();
                    oauthFuture.cancel(true); // Versuche den Task abzubrechen
                });
                
                // Dialog anzeigen (blockiert, bis Dialog geschlossen wird)
                progressDialog.setVisible(true);
                
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                        "Fehler beim Starten der OAuth-Authentifizierung:\n" + ex.getMessage(),
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        
        // Verbindung trennen Button Handler
        disconnectButton.addActionListener(e -> {
            // Bestätigungsdialog anzeigen
            int confirm = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(parentPanel),
                    "Möchten Sie die Verbindung zu Microsoft wirklich trennen?\n\n"
                    + "Die gespeicherten Anmeldedaten werden gelöscht.\n"
                    + "Um E-Mails zu versenden, müssen Sie sich erneut mit Microsoft verbinden.",
                    "Verbindung trennen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            
            if (confirm == JOptionPane.YES_OPTION) {
                // Disconnect uses the address currently in the field. The remote disconnect result
                // only chooses the message, because local credentials are cleared and the
                // test-mail flag is reset in both cases.
                String senderEmail = emailField.getText().trim();
                if (senderEmail == null || senderEmail.isEmpty()) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                            "Keine E-Mail-Adresse gefunden.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // Versuche API-Disconnect aufzurufen
                boolean apiDeleted = OAuthCallbackHandler.disconnectOAuth(senderEmail);
                
                // Lokale Anmeldedaten löschen
                OAuthCallbackHandler.markOAuthDisconnected(senderEmail);
                
                // E-Mail-Versand-Status zurücksetzen
                core.ExternalServicesConfig.setTestMailSuccess(false);
                core.ExternalServicesConfig.saveExternalServicesConfig();
                
                // Im Event Dispatch Thread Buttons und Felder aktualisieren
                final boolean wasApiDeleted = apiDeleted;
                // invokeLater defers the UI reset until this handler, which already runs on the
                // event thread, has returned.
                SwingUtilities.invokeLater(() -> {
                    oauthButton.setVisible(true);
                    disconnectButton.setVisible(false);
                    testMailButton.setEnabled(false);
                    emailField.setEditable(true);
                    emailField.setEnabled(true);
                    emailField.setBackground(Color.WHITE);
                    emailField.setForeground(Config.getAppTextColor());
                    // Status-Label für Testmail zurücksetzen
                    testMailStatusLabel.setIcon(null);
                    testMailStatusLabel.setToolTipText(null);
                    // SMTP-Panel aktualisieren (aktivieren, falls Anmeldedaten gelöscht)
                    updateSMTPPanelState(smtpPanel);
                    // Verwende die OAuth-Panel-Instanz für robustes Update
                    if (currentOAuthPanel != null) {
                        // currentOAuthPanel is preferred, with the local panel as fallback; once
                        // build() has finished, both refer to the same panel.
                        updateOAuthPanelState(currentOAuthPanel);
                    } else {
                        updateOAuthPanelState(oauthPanel);
                    }
                    // UI neu layouten
                    oauthPanel.revalidate();
                    oauthPanel.repaint();
                    parentPanel.revalidate();
                    parentPanel.repaint();
                    
                    if (wasApiDeleted) {
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                                "Die Verbindung zu Microsoft wurde erfolgreich getrennt.\n\n"
                                + "Sie können sich jederzeit erneut mit Microsoft verbinden, um E-Mails zu versenden.",
                                "Verbindung getrennt", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        // API-Delete fehlgeschlagen, aber lokale Daten wurden gelöscht
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                                "Die API-Verbindung konnte nicht getrennt werden (kein aktiver Account gefunden).\n\n"
                                + "Lokale Anmeldedaten wurden bereinigt. Sie können sich erneut mit Microsoft verbinden.",
                                "Verbindung bereinigt", JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
        });
        
        // Testmail-Button Handler
        testMailButton.addActionListener(e -> {
            // Prüfe ob Verbindung aktiv ist
            String senderEmail = emailField.getText().trim();
            if (senderEmail == null || senderEmail.isEmpty()) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                        "Bitte geben Sie zuerst eine Absender-E-Mail-Adresse ein.",
                        "E-Mail-Adresse erforderlich", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // The connection is checked before the dialog opens; if none is found, the button is
            // disabled immediately.
            if (!OAuthCallbackHandler.checkOAuthConnectionStatus(senderEmail)) {
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentPanel),
                        "Keine aktive Verbindung zu Microsoft gefunden.\n\n"
                        + "Bitte verbinden Sie sich zuerst mit Microsoft, um E-Mails zu versenden.",
                        "Keine Verbindung", JOptionPane.WARNING_MESSAGE);
                testMailButton.setEnabled(false);
                return;
            }
            
            // Dialog für Testmail-Empfänger anzeigen
            JDialog emailDialog = new JDialog(
                (java.awt.Frame) SwingUtilities.getWindowAncestor(parentPanel),
                "Testmail-Adresse eingeben", true);
            emailDialog.setSize(450, 180);
            emailDialog.setLocationRelativeTo(null);
            emailDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            JPanel emailDialogPanel = new JPanel(new GridBagLayout());
            emailDialogPanel.setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));
            GridBagConstraints dialogGbc = new GridBagConstraints();
            dialogGbc.insets = new Insets(5, 5, 5, 5);
            dialogGbc.anchor = GridBagConstraints.WEST;

            // Label
            dialogGbc.gridx = 0;
            dialogGbc.gridy = 0;
            JLabel emailDialogLabel = new JLabel("Empfänger-E-Mail-Adresse:");
            emailDialogLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
            emailDialogPanel.add(emailDialogLabel, dialogGbc);

            // Textfeld
            dialogGbc.gridx = 0;
            dialogGbc.gridy = 1;
            dialogGbc.fill = GridBagConstraints.HORIZONTAL;
            dialogGbc.weightx = 1.0;
            JTextField emailInputField = new JTextField(30);
            emailInputField.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12));
            emailInputField.setPreferredSize(new Dimension(500, 35));
            // E-Mail-Adresse vorausfüllen (Absender-E-Mail-Adresse)
            String suggestedEmail = emailField.getText().trim();
            // The recipient is prefilled from the sender field's current text, not from the stored
            // value that the SMTP panel's dialog uses.
            if (!suggestedEmail.isEmpty()) {
                emailInputField.setText(suggestedEmail);
            }
            emailInputField.selectAll();
            emailDialogPanel.add(emailInputField, dialogGbc);

            // Buttons
            dialogGbc.gridx = 0;
            dialogGbc.gridy = 2;
            dialogGbc.fill = GridBagConstraints.NONE;
            dialogGbc.weightx = 0;
            dialogGbc.anchor = GridBagConstraints.CENTER;
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
            buttonPanel.setOpaque(false);

            JButton sendButton = new JButton("Senden");
            sendButton.setPreferredSize(new Dimension(120, 35));
            sendButton.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
            sendButton.setBackground(new Color(240, 240, 240));
            sendButton.setForeground(Color.BLACK);
            sendButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
            ));
            sendButton.setFocusPainted(false);

            JButton cancelButton = new JButton("Abbrechen");
            cancelButton.setPreferredSize(new Dimension(120, 35));
            cancelButton.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
            cancelButton.setBackground(new Color(240, 240, 240));
            cancelButton.setForeground(Color.BLACK);
            cancelButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
            ));
            cancelButton.setFocusPainted(false);

            buttonPanel.add(sendButton);
            buttonPanel.add(cancelButton);
            emailDialogPanel.add(buttonPanel, dialogGbc);

            emailDialog.setContentPane(emailDialogPanel);

            // Enter-Taste im Textfeld sendet
            emailInputField.addActionListener(evt -> sendButton.doClick());

            // Button-Handler
            cancelButton.addActionListener(evt -> emailDialog.dispose());

            sendButton.addActionListener(evt -> {
                String email = emailInputField.getText().trim();
                emailDialog.dispose();

                if (email.isEmpty()) {
                    JOptionPane.showMessageDialog(parentPanel,
                            "Bitte geben Sie eine E-Mail-Adresse ein.",
                            "E-Mail-Adresse erforderlich", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // E-Mail-Adresse validieren
                if (!InputValidator.isValidEmail(email)) {
                    JOptionPane.showMessageDialog(parentPanel,
                            "Bitte geben Sie eine gültige E-Mail-Adresse ein.",
                            "Ungültige E-Mail-Adresse", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // Button während des Sendens deaktivieren
                testMailButton.setEnabled(false);
                testMailButton.setText("Wird gesendet...");

                // Checks the connection again inside the task, using the field text at that
                // moment. If the connection is gone, the button is left disabled with its label
                // restored, and no mail is sent.
                host.getExecutorService().submit(() -> {
                    try {
                        // Verbindung nochmal prüfen (kann sich ändern)
                        String verifySenderEmail = emailField.getText().trim();
                        if (!OAuthCallbackHandler.checkOAuthConnectionStatus(verifySenderEmail)) {
                            SwingUtilities.invokeLater(() -> {
                                testMailButton.setEnabled(false);
                                testMailButton.setText("Testmail senden");
                                JOptionPane.showMessageDialog(parentPanel,
                                        "Keine aktive Verbindung zu Microsoft gefunden.\n\n"
                                        + "Bitte verbinden Sie sich zuerst mit Microsoft, um E-Mails zu versenden.",
                                        "Keine Verbindung", JOptionPane.WARNING_MESSAGE);
                            });
                            return;
                        }
                        
                        String subject = "Testmail von Mustersoft";
                        String message = "Dies ist eine Testmail von Mustersoft.\n\n"
                                + "Wenn Sie diese E-Mail erhalten haben, funktioniert der E-Mail-Versand korrekt.\n\n"
                                + "Gesendet am: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
                        
                        boolean success = EmailService.sendEmail(email, subject, message);

                        SwingUtilities.invokeLater(() -> {
                            testMailButton.setEnabled(true);
                            testMailButton.setText("Testmail senden");
                            
                            // Parent-Window für Dialog holen
                            java.awt.Window parentWindow = javax.swing.SwingUtilities.getWindowAncestor(parentPanel);
                            // Falls back to the button's window when the page panel has no window
                            // ancestor at this point.
                            if (parentWindow == null) {
                                parentWindow = javax.swing.SwingUtilities.getWindowAncestor(testMailButton);
                            }
                            
                            // Success persists the test-mail flag and locks the address field,
                            // which matches the build-time rule that locks the field once a test
                            // mail has succeeded. Failures and exceptions clear the flag and show
                            // the warning icon.
                            if (success) {
                                // Status speichern
                                core.ExternalServicesConfig.setTestMailSuccess(true);
                                core.ExternalServicesConfig.saveExternalServicesConfig();
                                
                                // Icon anzeigen
                                ImageIcon cloudOk = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-check.svg", 20, 20);
                                if (cloudOk != null) {
                                    testMailStatusLabel.setIcon(cloudOk);
                                }
                                testMailStatusLabel.setToolTipText("Testmail erfolgreich gesendet");

                                // Absender-E-Mail-Adresse nach erfolgreichem Testmail sperren
                                emailField.setEditable(false);
                                emailField.setEnabled(false);
                                emailField.setBackground(Config.getAppInputDisabledBgColor());
                                emailField.setForeground(Config.getAppLabelDisabledColor());
                                emailField.setDisabledTextColor(Config.getAppLabelDisabledColor());
                                
                                UIUtils.showMessageDialog(parentWindow,
                                        "Testmail erfolgreich gesendet!\n\n"
                                        + "Empfänger: " + email + "\n\n"
                                        + "Bitte prüfen Sie Ihr Postfach.",
                                        "Testmail gesendet", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                // Status zurücksetzen
                                core.ExternalServicesConfig.setTestMailSuccess(false);
                                core.ExternalServicesConfig.saveExternalServicesConfig();
                                
                                // Icon anzeigen
                                ImageIcon cloudFail = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-exclamation.svg", 20, 20);
                                if (cloudFail != null) {
                                    testMailStatusLabel.setIcon(cloudFail);
                                }
                                testMailStatusLabel.setToolTipText("Testmail fehlgeschlagen");
                                
                                UIUtils.showMessageDialog(parentWindow,
                                        "Testmail konnte nicht gesendet werden.\n\n"
                                        + "Bitte prüfen Sie:\n"
                                        + "- Internetverbindung\n"
                                        + "- OAuth-Token ist gültig\n"
                                        + "- E-Mail-Adresse ist korrekt\n\n"
                                        + "Weitere Details finden Sie in den Logs.",
                                        "Testmail fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
                            }
                        });

                    } catch (Exception ex) {
                        logger.logError("Fehler beim Senden der Testmail", ex);
                        SwingUtilities.invokeLater(() -> {
                            testMailButton.setEnabled(true);
                            testMailButton.setText("Testmail senden");
                            
                            // Status zurücksetzen
                            core.ExternalServicesConfig.setTestMailSuccess(false);
                            core.ExternalServicesConfig.saveExternalServicesConfig();
                            
                            // Icon anzeigen
                            ImageIcon cloudFail = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cloud-exclamation.svg", 20, 20);
                            if (cloudFail != null) {
                                testMailStatusLabel.setIcon(cloudFail);
                            }
                            testMailStatusLabel.setToolTipText("Testmail fehlgeschlagen: " + ex.getMessage());
                            
                            JOptionPane.showMessageDialog(parentPanel,
                                    "Fehler beim Senden der Testmail:\n" + ex.getMessage() + "\n\n"
                                    + "Bitte prüfen Sie die Logs für weitere Details.",
                                    "Fehler", JOptionPane.ERROR_MESSAGE);
                        });
                    }
                });
            });

            emailDialog.setVisible(true);
            emailInputField.requestFocus();
        });
        
        // Prüfe initialen Zustand für OAuth-Panel
        updateOAuthPanelState(oauthPanel);
        
        return oauthPanel;
    }
    
    /**
     * Prüft den Verbindungsstatus für OAuth und aktualisiert die Buttons entsprechend.
     */
    private void updateOAuthPanelState(JPanel oauthPanel) {
        // Prüfe zuerst, ob der API-Server erreichbar ist
        boolean isServerReachable = util.ApiClient.isServerReachable();
        
        // An unreachable server disables every control in the panel, connect button included, and
        // returns without touching stored tokens.
        if (!isServerReachable) {
            // Server nicht erreichbar: Alles deaktivieren
            disablePanelFields(oauthPanel);
            updateTestMailButtonState(oauthPanel, false);
            return;
        }
        
        // Server ist erreichbar: Prüfe ob SMTP-Daten vorhanden sind
        String smtpUsername = core.ExternalServicesConfig.getSMTPUsername();
        String smtpPassword = core.ExternalServicesConfig.getSMTPPassword();
        // SMTP counts as active only when both the username and the password are non-blank; a
        // username with an empty password does not count.
        boolean isSMTPActive = smtpUsername != null && !smtpUsername.trim().isEmpty() && 
                              smtpPassword != null && !smtpPassword.trim().isEmpty();
        
        String fromEmail = core.ExternalServicesConfig.getSMTPFromEmail();
        boolean isOAuthActive = OAuthCallbackHandler.checkOAuthConnectionStatus(fromEmail);
        boolean isMailVerified = core.ExternalServicesConfig.isTestMailSuccess();
        // The address field is locked when a connection is reported or a test mail has succeeded.
        boolean lockEmailInput = isOAuthActive || isMailVerified;
        
        // Whenever this runs while SMTP credentials exist, the panel's text fields are emptied and
        // disabled, stored OAuth access and refresh tokens are cleared and saved, and both connect
        // buttons are hidden.
        if (isSMTPActive) {
            // SMTP ist aktiv: OAuth deaktivieren UND alle Felder unwiderruflich entfernen
            disableAndClearPanelFields(oauthPanel);
            
            // OAuth-Tokens löschen (unwiderruflich)
            String oauthAccessToken = core.ExternalServicesConfig.getSMTPOAuthAccessToken();
            String oauthRefreshToken = core.ExternalServicesConfig.getSMTPOAuthRefreshToken();
            boolean hasOAuthTokens = (oauthAccessToken != null && !oauthAccessToken.trim().isEmpty()) ||
                                    (oauthRefreshToken != null && !oauthRefreshToken.trim().isEmpty());
            if (hasOAuthTokens) {
                core.ExternalServicesConfig.setSMTPOAuthAccessToken("");
                core.ExternalServicesConfig.setSMTPOAuthRefreshToken("");
                core.ExternalServicesConfig.saveExternalServicesConfig();
            }
            
            // Testmail-Button deaktivieren
            updateTestMailButtonState(oauthPanel, false);
            
            // OAuth-Buttons verstecken
            updateOAuthButtonVisibility(oauthPanel, false, false);

            // E-Mail-Adresse sperren, sobald Testmail bestätigt wurde.
            updateEmailFieldState(oauthPanel, !lockEmailInput);
        } else {
            // SMTP ist nicht aktiv: OAuth aktivieren
            if (!isOAuthActive) {
                // No SMTP credentials and no connection: enablePanelFields turns everything on,
                // then the test button is turned off again and only the connect button is shown.
                enablePanelFields(oauthPanel);
                
                // Testmail-Button deaktivieren (OAuth ist nicht aktiv)
                updateTestMailButtonState(oauthPanel, false);
                
                // "Mit Microsoft verbinden" Button anzeigen, "Verbindung trennen" verstecken
                updateOAuthButtonVisibility(oauthPanel, true, false);

                // E-Mail-Adresse sperren, sobald Testmail bestätigt wurde.
                updateEmailFieldState(oauthPanel, !lockEmailInput);
            } else {
                // OAuth ist aktiv: Testmail-Button aktivieren
                updateTestMailButtonState(oauthPanel, true);
                
                // "Verbindung trennen" Button anzeigen, "Mit Microsoft verbinden" verstecken
                updateOAuthButtonVisibility(oauthPanel, false, true);

                // E-Mail-Adresse bleibt gesperrt
                updateEmailFieldState(oauthPanel, false);
            }
        }
    }
    
    /**
     * Aktualisiert die Sichtbarkeit der OAuth-Buttons ("Mit Microsoft verbinden" und "Verbindung trennen").
     */
    private void updateOAuthButtonVisibility(JPanel panel, boolean showConnect, boolean showDisconnect) {
        if (panel == null) return;
        
        updateOAuthButtonVisibilityRecursive(panel, showConnect, showDisconnect);
    }
    
    /**
     * Rekursiv durch das Panel gehen und OAuth-Buttons verstecken/anzeigen.
     */
    private void updateOAuthButtonVisibilityRecursive(java.awt.Container container, boolean showConnect, boolean showDisconnect) {
        if (container == null) return;
        
        for (java.awt.Component comp : container.getComponents()) {
            if (comp instanceof JButton) {
                JButton button = (JButton) comp;
                // Buttons are matched by their exact label text, descending into any nested
                // container, so changing a label in createOAuthPanel means changing it here as
                // well.
                String text = button.getText();
                
                if ("Mit Microsoft verbinden".equals(text)) {
                    button.setVisible(showConnect);
                } else if ("Verbindung trennen".equals(text)) {
                    button.setVisible(showDisconnect);
                }
            } else if (comp instanceof java.awt.Container) {
                // Rekursiv in Container-Kinder
                updateOAuthButtonVisibilityRecursive((java.awt.Container) comp, showConnect, showDisconnect);
            }
        }
    }

    /**
     * Sets every JTextField in the panel tree, reached through nested JPanels, to the given
     * editable and enabled state with matching colours; in the OAuth panel this is the sender
     * address field.
     */
    private void updateEmailFieldState(JPanel panel, boolean editable) {
        if (panel == null) return;
        for (java.awt.Component comp : panel.getComponents()) {
            if (comp instanceof JTextField) {
                JTextField textField = (JTextField) comp;
                textField.setEditable(editable);
                textField.setEnabled(editable);
                if (editable) {
                    textField.setBackground(Color.WHITE);
                    textField.setForeground(Config.getAppTextColor());
                } else {
                    textField.setBackground(Config.getAppInputDisabledBgColor());
                    textField.setForeground(Config.getAppLabelDisabledColor());
                    textField.setDisabledTextColor(Config.getAppLabelDisabledColor());
                }
            } else if (comp instanceof JPanel) {
                updateEmailFieldState((JPanel) comp, editable);
            }
        }
    }
    
    /**
     * Prüft den Zustand des SMTP-Panels und aktualisiert die Feldbearbeitbarkeit entsprechend.
     * Wenn OAuth aktiv ist, sind die SMTP-Felder deaktiviert und leer.
     */
    private void updateSMTPPanelState(JPanel smtpPanel) {
        // Prüfe zuerst, ob der API-Server erreichbar ist
        boolean isServerReachable = util.ApiClient.isServerReachable();
        
        // Prüfe ob OAuth aktiv ist
        String fromEmail = core.ExternalServicesConfig.getSMTPFromEmail();
        // The connection status is read before the reachability check, so it is fetched even when
        // the method then returns early.
        boolean isOAuthActive = OAuthCallbackHandler.checkOAuthConnectionStatus(fromEmail);
        
        // Unreachable server: every control is disabled, the reset button included, and nothing
        // stored changes.
        if (!isServerReachable) {
            // Server nicht erreichbar: SMTP-Felder deaktiviert lassen
            disablePanelFields(smtpPanel);
            updateTestMailButtonState(smtpPanel, false);
            return;
        }
        
        if (!isOAuthActive) {
            // OAuth ist nicht aktiv: SMTP-Felder aktivieren
            enablePanelFields(smtpPanel);
            
            // Testmail-Button nur aktivieren, wenn SMTP-Daten vorhanden sind
            String smtpUsername = core.ExternalServicesConfig.getSMTPUsername();
            String smtpPassword = core.ExternalServicesConfig.getSMTPPassword();
            boolean isSMTPConfigured = smtpUsername != null && !smtpUsername.trim().isEmpty() && 
                                      smtpPassword != null && !smtpPassword.trim().isEmpty();
            updateTestMailButtonState(smtpPanel, isSMTPConfigured);
            
            // Button "SMTP-Daten zurücksetzen" sichtbar, wenn Daten vorhanden, sonst verstecken
            for (java.awt.Component comp : smtpPanel.getComponents()) {
                // The reset button is searched only among direct children of smtpPanel, by its
                // label; its visibility follows whether both credentials are non-blank.
                if (comp instanceof JButton) {
                    JButton button = (JButton) comp;
                    if (button.getText().equals("SMTP-Daten zurücksetzen")) {
                        button.setVisible(isSMTPConfigured);
                        break;
                    }
                }
            }
        } else {
            // OAuth ist aktiv: SMTP-Felder deaktivieren und leeren
            disableAndClearPanelFields(smtpPanel);
            
            // SMTP-Einstellungen unwiderruflich löschen
            String existingSmtpUsername = core.ExternalServicesConfig.getSMTPUsername();
            // With an active connection, the SMTP fields are emptied and disabled, and a stored
            // username or password is cleared and saved. Here either one being non-blank triggers
            // the clear, while enabling the test button needs both.
            String existingSmtpPassword = core.ExternalServicesConfig.getSMTPPassword();
            boolean hasSmtpCredentials = (existingSmtpUsername != null && !existingSmtpUsername.trim().isEmpty()) ||
                                        (existingSmtpPassword != null && !existingSmtpPassword.trim().isEmpty());
            if (hasSmtpCredentials) {
                core.ExternalServicesConfig.setExternalServiceValue("smtp.username", "");
                core.ExternalServicesConfig.setSMTPPassword("");
                core.ExternalServicesConfig.saveExternalServicesConfig();
            }
            
            // Testmail-Button deaktivieren (SMTP ist gelöscht)
            updateTestMailButtonState(smtpPanel, false);
        }
    }
    
    /**
     * Aktiviert/deaktiviert den Testmail-Button im Panel (auch in Unter-Panels).
     */
    private void updateTestMailButtonState(JPanel smtpPanel, boolean enabled) {
        // Matches the button by the label "Testmail senden" and stops scanning a container at its
        // first match; a button relabelled for a running send is not matched.
        if (smtpPanel == null) return;
        
        for (java.awt.Component comp : smtpPanel.getComponents()) {
            if (comp instanceof JButton) {
                JButton button = (JButton) comp;
                if (button.getText().equals("Testmail senden")) {
                    button.setEnabled(enabled);
                    break;
                }
            } else if (comp instanceof JPanel) {
                // Rekursiv in Unter-Panels
                updateTestMailButtonState((JPanel) comp, enabled);
            }
        }
    }
    
    /**
     * Deaktiviert alle Felder im Panel UND leert sie unwiderruflich.
     */
    private void disableAndClearPanelFields(JPanel panel) {
        // Recurses into JPanels and into JPanel views of scroll panes. Text fields are emptied,
        // made read-only and greyed; combo boxes are disabled and set to index 0, which is "Ja"
        // for the Ja/Nein boxes built here; only buttons labelled "Speichern" are disabled. Only
        // the components change; the config is not written here.
        for (java.awt.Component comp : panel.getComponents()) {
            if (comp instanceof JTextField) {
                JTextField textField = (JTextField) comp;
                textField.setEditable(false);
                textField.setText(""); // Unwiderruflich leeren
                textField.setBackground(new Color(240, 240, 240));
                textField.setForeground(new Color(128, 128, 128));
            } else if (comp instanceof JPasswordField) {
                JPasswordField passwordField = (JPasswordField) comp;
                passwordField.setEditable(false);
                passwordField.setText(""); // Unwiderruflich leeren
                passwordField.setBackground(new Color(240, 240, 240));
                passwordField.setForeground(new Color(128, 128, 128));
            } else if (comp instanceof JComboBox) {
                JComboBox<?> comboBox = (JComboBox<?>) comp;
                comboBox.setEnabled(false);
                if (comboBox.getItemCount() > 0) {
                    comboBox.setSelectedIndex(0);
                }
            } else if (comp instanceof JButton) {
                JButton button = (JButton) comp;
                // Speichern-Button deaktivieren (da Inhalte gelöscht sind)
                if (button.getText().equals("Speichern")) {
                    button.setEnabled(false);
                }
            } else if (comp instanceof JPanel) {
                // Rekursiv in Unter-Panels
                disableAndClearPanelFields((JPanel) comp);
            } else if (comp instanceof javax.swing.JScrollPane) {
                // Auch in ScrollPane-Inneres gehen
                java.awt.Component view = ((javax.swing.JScrollPane) comp).getViewport().getView();
                if (view instanceof JPanel) {
                    disableAndClearPanelFields((JPanel) view);
                }
            }
        }
    }
    
    /**
     * Deaktiviert alle Felder im Panel (Textfelder, Buttons, Comboboxen).
     * Wird verwendet, wenn der API-Server nicht erreichbar ist.
     */
    private void disablePanelFields(JPanel panel) {
        // Same traversal as disableAndClearPanelFields, but it keeps the text and combo selections
        // and disables every button it finds.
        for (java.awt.Component comp : panel.getComponents()) {
            if (comp instanceof JTextField) {
                JTextField textField = (JTextField) comp;
                textField.setEditable(false);
                textField.setBackground(new Color(240, 240, 240));
                textField.setForeground(new Color(128, 128, 128));
            } else if (comp instanceof JPasswordField) {
                JPasswordField passwordField = (JPasswordField) comp;
                passwordField.setEditable(false);
                passwordField.setBackground(new Color(240, 240, 240));
                passwordField.setForeground(new Color(128, 128, 128));
            } else if (comp instanceof JComboBox) {
                JComboBox<?> comboBox = (JComboBox<?>) comp;
                comboBox.setEnabled(false);
            } else if (comp instanceof JButton) {
                JButton button = (JButton) comp;
                button.setEnabled(false);
            } else if (comp instanceof JPanel) {
                // Rekursiv in Unter-Panels
                disablePanelFields((JPanel) comp);
            } else if (comp instanceof javax.swing.JScrollPane) {
                // Auch in ScrollPane-Inneres gehen
                java.awt.Component view = ((javax.swing.JScrollPane) comp).getViewport().getView();
                if (view instanceof JPanel) {
                    disablePanelFields((JPanel) view);
                }
            }
        }
    }
    
    /**
     * Aktiviert alle Felder im Panel.
     */
    private void enablePanelFields(JPanel panel) {
        // Counterpart of disablePanelFields: text fields become editable with a white background
        // and black text, and every combo box and button is enabled, including ones the caller
        // then disables again, such as the test mail button.
        for (java.awt.Component comp : panel.getComponents()) {
            if (comp instanceof JTextField) {
                JTextField textField = (JTextField) comp;
                textField.setEditable(true);
                textField.setBackground(Color.WHITE);
                textField.setForeground(Color.BLACK);
            } else if (comp instanceof JPasswordField) {
                JPasswordField passwordField = (JPasswordField) comp;
                passwordField.setEditable(true);
                passwordField.setBackground(Color.WHITE);
                passwordField.setForeground(Color.BLACK);
            } else if (comp instanceof JComboBox) {
                JComboBox<?> comboBox = (JComboBox<?>) comp;
                comboBox.setEnabled(true);
            } else if (comp instanceof JButton) {
                JButton button = (JButton) comp;
                button.setEnabled(true);
            } else if (comp instanceof JPanel) {
                // Rekursiv in Unter-Panels
                enablePanelFields((JPanel) comp);
            } else if (comp instanceof javax.swing.JScrollPane) {
                // Auch in ScrollPane-Inneres gehen
                java.awt.Component view = ((javax.swing.JScrollPane) comp).getViewport().getView();
                if (view instanceof JPanel) {
                    enablePanelFields((JPanel) view);
                }
            }
        }
    }
    
    /**
     * Fügt einen Konfigurationseintrag für ExternalServiceConfig hinzu.
     */
    private void addExternalServiceConfigEntry(JPanel panel, GridBagConstraints gbc, String beschreibung,
            String wert, String key, String tooltip) {
        String finalWert = wert == null ? "" : wert;
        JLabel label = ConfigGUIUtils.createConfigEntryLabel(beschreibung);
        if (tooltip != null) {
            label.setToolTipText(tooltip);
        }
        JLabel statusLabel = ConfigGUIUtils.createConfigStatusLabel();
        gui.panel.ConfigEditorLayoutSupport.applyConfigRowLayout(gbc,
                12, 24);
        // A value of "true" or "false", in any letter case, gives a Ja/Nein combo box with its own
        // save button; keys containing "template" get a preview label with an edit dialog;
        // anything else gets a text field with a save button. Each save writes the single key and
        // calls saveExternalServicesConfig at once.
        if (wert.equalsIgnoreCase("true") || wert.equalsIgnoreCase("false")) {
            String[] options = { "Ja", "Nein" };
            String aktuellerWert = host.configToDisplay(wert, "boolean");
            JComboBox<String> comboBox = new JComboBox<>(options);
            comboBox.setSelectedItem(aktuellerWert);
            ConfigGUIUtils.applyConfigInputSize(comboBox);
            if (tooltip != null) {
                comboBox.setToolTipText(tooltip);
            }
            
            // ComboBox speichern für SMS/E-Mail-Verifizierung
            if (key.equals("sms.verification.required") || key.equals("email.verification.required")) {
                verificationComboBoxes.put(key, comboBox);
            }
            
            JButton button = ConfigGUIUtils.createConfigSaveButton();
            ConfigFormRowBuilder.addRow(panel, gbc, label, comboBox, button, statusLabel);
            host.registerComboField(key, "dienste", comboBox);
            // The status label shows "Gespeichert" or "Fehler" depending on the write result;
            // syncField runs only after a successful save.
            button.addActionListener(e -> {
                String ausgewaehlt = (String) comboBox.getSelectedItem();
                String neuerWert = host.displayToConfig(ausgewaehlt, "boolean");
                core.ExternalServicesConfig.setExternalServiceValue(key, neuerWert);
                if (core.ExternalServicesConfig.saveExternalServicesConfig()) {
                    ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
                    host.dirtyState().syncField(key);
                } else {
                    ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
                }
            });
        } else {
            // Für Templates: Wert-Anzeige mit Bearbeiten-Dialog
            if (key != null && (key.contains("template") || key.contains("message.template"))) {
                // Zeige Wert-Label mit "Bearbeiten" Button für mehrzeilige Templates
                JLabel valueLabel = new JLabel(finalWert.length() > 50 ? finalWert.substring(0, 50) + "..." : finalWert);
                // The preview shows at most the first 50 characters plus "..."; a 60-character
                // template shows 50 characters and the dots, while a 50-character one appears in
                // full. The one-element array keeps the full text last saved, so the editor
                // reopens with it rather than with the truncated preview.
                String[] aktuellerTemplateWert = { finalWert };
                valueLabel.setFont(Config.getAppTextFont());
                valueLabel.setForeground(Config.getAppTextColor());
                ConfigGUIUtils.applyConfigInputSize(valueLabel);
                valueLabel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Config.getAppBorderColor()),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)
                ));
                if (tooltip != null) {
                    valueLabel.setToolTipText(tooltip);
                }
                
                JButton editButton = UIUtils.createStandardAdminButton("Bearbeiten", 150);
                JButton saveButton = ConfigGUIUtils.createConfigSaveButton();
                saveButton.setEnabled(false); // Initial deaktiviert
                
                gui.panel.ConfigEditorLayoutSupport.applyConfigRowLayout(gbc,
                        12, 24);
                ConfigFormRowBuilder.addRow(panel, gbc, label, valueLabel, editButton, statusLabel);
                
                // Opens a modal editor with a word-wrapping text area. OK writes the untrimmed
                // text and saves, updating the preview and the kept copy only on success; on
                // failure the dialog stays open and the status label shows "Fehler".
                editButton.addActionListener(e -> {
                    JDialog templateDialog = new JDialog(
                        (java.awt.Frame) SwingUtilities.getWindowAncestor(panel),
                        beschreibung, true);
                    templateDialog.setSize(600, 400);
                    java.awt.Window templateOwner = SwingUtilities.getWindowAncestor(panel);
                    templateDialog.setLocationRelativeTo(templateOwner != null ? templateOwner : null);
                    templateDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    
                    JPanel dialogPanel = new JPanel(new BorderLayout(10, 10));
                    dialogPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
                    dialogPanel.setBackground(Config.getAppContentBgColor());
                    
                    JLabel dialogLabel = new JLabel(beschreibung);
                    dialogLabel.setFont(Config.getAppFontH5());
                    dialogLabel.setForeground(Config.getAppTextColor());
                    dialogPanel.add(dialogLabel, BorderLayout.NORTH);
                    
                    JTextArea textArea = new JTextArea(aktuellerTemplateWert[0]);
                    textArea.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13));
                    textArea.setLineWrap(true);
                    textArea.setWrapStyleWord(true);
                    textArea.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
                            BorderFactory.createEmptyBorder(10, 10, 10, 10)
                    ));
                    JScrollPane scrollPane = new JScrollPane(textArea);
                    scrollPane.setBorder(null);
                    scrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                    scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                    dialogPanel.add(scrollPane, BorderLayout.CENTER);
                    
                    if (tooltip != null) {
                        JLabel hintLabel = new JLabel("<html><i>" + tooltip + "</i></html>");
                        hintLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12));
                        hintLabel.setForeground(Config.getAppLabelDisabledColor());
                        dialogPanel.add(hintLabel, BorderLayout.SOUTH);
                    }
                    
                    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 24, 0));
                    buttonPanel.setBackground(Config.getAppContentBgColor());
                    JButton cancelButton = UIUtils.createStandardAdminButton("Abbrechen", 150);
                    JButton okButton = UIUtils.createStandardAdminButton("OK", 150);
                    
                    cancelButton.addActionListener(ev -> templateDialog.dispose());
                    okButton.addActionListener(ev -> {
                        String neuerWert = textArea.getText();
                        core.ExternalServicesConfig.setExternalServiceValue(key, neuerWert);
                        if (core.ExternalServicesConfig.saveExternalServicesConfig()) {
                            valueLabel.setText(neuerWert.length() > 50 ? neuerWert.substring(0, 50) + "..." : neuerWert);
                            aktuellerTemplateWert[0] = neuerWert;
                            ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
                            templateDialog.dispose();
                        } else {
                            ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
                        }
                    });
                    
                    buttonPanel.add(cancelButton);
                    buttonPanel.add(okButton);
                    JPanel southPanel = new JPanel(new BorderLayout());
                    southPanel.setBackground(Config.getAppContentBgColor());
                    if (tooltip != null) {
                        JLabel hintLabel = new JLabel("<html><i>" + tooltip + "</i></html>");
                        hintLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12));
                        hintLabel.setForeground(Config.getAppLabelDisabledColor());
                        southPanel.add(hintLabel, BorderLayout.NORTH);
                    }
                    southPanel.add(buttonPanel, BorderLayout.SOUTH);
                    dialogPanel.add(southPanel, BorderLayout.SOUTH);

                    templateDialog.add(dialogPanel);
                    templateDialog.setVisible(true);
                });
            } else {
                // Für andere String-Werte: normale Textbox
                JTextField textField = new JTextField(finalWert);
                textField.setEditable(true);
                ConfigGUIUtils.applyConfigInputSize(textField);
                if (tooltip != null) {
                    textField.setToolTipText(tooltip);
                }
                JButton button = ConfigGUIUtils.createConfigSaveButton();
                gui.panel.ConfigEditorLayoutSupport.applyConfigRowLayout(gbc,
                        12, 24);
                ConfigFormRowBuilder.addRow(panel, gbc, label, textField, button, statusLabel);
                host.registerTextField(key, "dienste", textField);
                // Stores the trimmed text, including an empty string. After a successful save of
                // smtp.username or smtp.password, it refreshes both e-mail panels, because their
                // controls and stored credentials depend on those values.
                button.addActionListener(e -> {
                    String neuerWert = textField.getText().trim();
                    core.ExternalServicesConfig.setExternalServiceValue(key, neuerWert);
                    if (core.ExternalServicesConfig.saveExternalServicesConfig()) {
                        ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
                        host.dirtyState().syncField(key);
                        // Falls SMTP-Felder geändert wurden, Panel-Zustand aktualisieren
                        if (key.equals("smtp.username") || key.equals("smtp.password")) {
                            if (currentSMTPPanel != null) {
                                updateSMTPPanelState(currentSMTPPanel);
                            }
                            if (currentOAuthPanel != null) {
                                updateOAuthPanelState(currentOAuthPanel);
                            }
                        }
                    } else {
                        ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
                    }
                });
            }
        }
    }

    /**
     * Variant without a callback, used by every central row here except the e-mail enable row.
     */
    private ConfigFormRowBuilder.Row addDiensteCentralEntry(JPanel panel, GridBagConstraints gbc, String beschreibung,
            String wert, String key, String tooltip) {
        return addDiensteCentralEntry(panel, gbc, beschreibung, wert, key, tooltip, null);
    }

    /**
     * Konfigurationseintrag ohne eigenen Speichern-Button. Textwerte werden beim Speichern des Tabs übernommen,
     * Ja/Nein-Auswahlen werden bei Änderung sofort gespeichert und im Status-Label bestätigt.
     */
    private ConfigFormRowBuilder.Row addDiensteCentralEntry(JPanel panel, GridBagConstraints gbc, String beschreibung,
            String wert, String key, String tooltip, Consumer<Boolean> onSavedBool) {
        String finalWert = wert == null ? "" : wert;
        JLabel label = ConfigGUIUtils.createConfigEntryLabel(beschreibung);
        if (tooltip != null) {
            label.setToolTipText(tooltip);
        }
        JLabel statusLabel = ConfigGUIUtils.createConfigStatusLabel();
        // The 1x1 transparent placeholder fills the action column, so central rows keep the same
        // four-column layout as rows that have a save button.
        JPanel actionPlaceholder = new JPanel();
        actionPlaceholder.setOpaque(false);
        actionPlaceholder.setPreferredSize(new Dimension(1, 1));
        gui.panel.ConfigEditorLayoutSupport.applyConfigRowLayout(gbc,
                12, 24);

        // A value other than "true"/"false" gives a text field whose content is copied into the
        // config only when the tab is saved. An empty field is skipped, so clearing it leaves the
        // stored value unchanged. For example, "6" becomes a text field and "TRUE" a combo box.
        if (!finalWert.equalsIgnoreCase("true") && !finalWert.equalsIgnoreCase("false")) {
            JTextField textField = new JTextField(finalWert);
            textField.setEditable(true);
            ConfigGUIUtils.applyConfigInputSize(textField);
            if (tooltip != null) {
                textField.setToolTipText(tooltip);
            }
            ConfigFormRowBuilder.Row row = ConfigFormRowBuilder.addRow(panel, gbc, label, textField, actionPlaceholder, statusLabel);
            host.registerTextField(key, "dienste", textField);
            diensteSaveActions.add(() -> {
                String neuerWert = textField.getText().trim();
                if (neuerWert.isEmpty()) return true;
                core.ExternalServicesConfig.setExternalServiceValue(key, neuerWert);
                return true;
            });
            return row;
        }

        String[] options = { "Ja", "Nein" };
        JComboBox<String> comboBox = new JComboBox<>(options);
        comboBox.setSelectedItem(host.configToDisplay(finalWert, "boolean"));
        ConfigGUIUtils.applyConfigInputSize(comboBox);
        if (tooltip != null) {
            comboBox.setToolTipText(tooltip);
        }
        if (key.equals("sms.verification.required") || key.equals("email.verification.required")) {
            verificationComboBoxes.put(key, comboBox);
        }
        ConfigFormRowBuilder.Row row = ConfigFormRowBuilder.addRow(panel, gbc, label, comboBox, actionPlaceholder, statusLabel);
        host.registerComboField(key, "dienste", comboBox);
        // comboReady stays false until the event queue runs the invokeLater below, so selection
        // events fired while the page is still being set up are ignored, and only later changes
        // can save.
        final boolean[] comboReady = { false };
        comboBox.addItemListener(e -> {
            if (e.getStateChange() != java.awt.event.ItemEvent.SELECTED || !comboReady[0]) {
                return;
            }
            String neuerWert = host.displayToConfig((String) comboBox.getSelectedItem(), "boolean");
            // The stored value is read with a default of false and compared with the new one, so
            // re-selecting the stored choice writes nothing. For example, with "true" stored,
            // choosing "Nein" writes "false", saves, and passes false to the callback.
            String bisher = core.ExternalServicesConfig.getExternalServiceBoolean(key, false) ? "true" : "false";
            if (neuerWert.equals(bisher)) {
                return;
            }
            core.ExternalServicesConfig.setExternalServiceValue(key, neuerWert);
            if (core.ExternalServicesConfig.saveExternalServicesConfig()) {
                ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
                host.dirtyState().syncField(key);
                if (onSavedBool != null) {
                    onSavedBool.accept("true".equals(neuerWert));
                }
            } else {
                ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
            }
        });
        SwingUtilities.invokeLater(() -> comboReady[0] = true);
        return row;
    }
    
    /**
     * Erstellt einen Tab-Button für die E-Mail-Authentifizierungs-Auswahl (SMTP/OAuth).
     * Hervorhebung mit farbiger Unterstreichung (EMAIL_TAB_ACTIVE).
     */
    private static JButton createEmailAuthTabButton(String text, boolean active, Color activeColor) {
        JButton button = new JButton(text);
        button.setFont(Config.getAppFontH6());
        button.setForeground(Config.getAppTextColor());
        button.setFocusPainted(false);

        if (active) {
            styleEmailAuthTabSelected(button, activeColor);
        } else {
            styleEmailAuthTabUnselected(button);
        }

        return button;
    }
    
    /**
     * Stil für ausgewähltes E-Mail-Auth-Tab (Weiß + farbiger Bottom-Border).
     * @param activeColor Hervorhebungsfarbe (EMAIL_TAB_ACTIVE)
     */
    private static void styleEmailAuthTabSelected(JButton button, Color activeColor) {
        // Selected style: white background with a 3 px bottom line in the active colour. The 8 px
        // top padding and the 5 px bottom padding plus the line give equal space above and below
        // the text.
        button.setBackground(Color.WHITE);
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 3, 0, activeColor),
            BorderFactory.createEmptyBorder(8, 15, 5, 15)
        ));
    }
    
    /**
     * Stil für nicht-ausgewähltes E-Mail-Auth-Tab
     */
    private static void styleEmailAuthTabUnselected(JButton button) {
        // Unselected style: disabled-input background inside a 1 px line in the border colour,
        // with 8 px padding above and below.
        button.setBackground(Config.getAppInputDisabledBgColor());
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor()),
            BorderFactory.createEmptyBorder(8, 15, 8, 15) // min. 8px oben und unten
        ));
    }
    
    /**
     * Aktualisiert die Aktivierung der E-Mail-Authentifizierungs-Tabs und Panels
     * basierend auf "E-Mail-Versand aktivieren".
     */
    private void updateEmailTabsState(boolean emailEnabled, JButton smtpTabButton, JButton oauthTabButton,
                                      JPanel tabContentPanel, JPanel smtpPanel, JPanel oauthPanel) {
        // Returns without change while either tab button or the card container is missing. The
        // panels may be null, which setPanelEnabled ignores.
        if (smtpTabButton == null || oauthTabButton == null || tabContentPanel == null) {
            return;
        }
        
        // Tabs aktivieren/deaktivieren
        smtpTabButton.setEnabled(emailEnabled);
        oauthTabButton.setEnabled(emailEnabled);
        
        // Panels aktivieren/deaktivieren
        setPanelEnabled(smtpPanel, emailEnabled);
        setPanelEnabled(oauthPanel, emailEnabled);
        
        // Visuelle Rückmeldung: Tabs deutlich ausgrauen, wenn deaktiviert
        if (!emailEnabled) {
            // Disabled tabs get grey background and text; when the tabs are enabled again, only
            // the text colour is restored and the background is left as it is.
            smtpTabButton.setBackground(Config.getAppInputDisabledBgColor());
            smtpTabButton.setForeground(Config.getAppLabelDisabledColor());
            oauthTabButton.setBackground(Config.getAppInputDisabledBgColor());
            oauthTabButton.setForeground(Config.getAppLabelDisabledColor());
        } else {
            smtpTabButton.setForeground(Config.getAppTextColor());
            oauthTabButton.setForeground(Config.getAppTextColor());
        }
        
        // Bei Aktivierung: Zustand der Panels wiederherstellen
        if (emailEnabled) {
            // Enabling refreshes both panels, so server reachability, connection and credentials
            // decide their controls again instead of everything staying enabled from
            // setPanelEnabled.
            if (smtpPanel != null && oauthPanel != null) {
                updateSMTPPanelState(smtpPanel);
                updateOAuthPanelState(oauthPanel);
            }
        }
    }
    
    /**
     * Aktiviert/deaktiviert alle Felder im Panel.
     */
    private void setPanelEnabled(JPanel panel, boolean enabled) {
        // Calls setEnabled on every direct child and recurses into nested JPanels; text fields
        // also get editability and colours. Unlike the other panel helpers, it does not look
        // inside JScrollPane views.
        if (panel == null) return;
        
        for (java.awt.Component comp : panel.getComponents()) {
            comp.setEnabled(enabled);
            if (comp instanceof JTextField) {
                JTextField tf = (JTextField) comp;
                tf.setEditable(enabled);
                tf.setBackground(enabled ? Color.WHITE : Config.getAppInputDisabledBgColor());
                tf.setForeground(enabled ? Config.getAppTextColor() : Config.getAppLabelDisabledColor());
            }
            if (comp instanceof JPanel) {
                setPanelEnabled((JPanel) comp, enabled);
            }
        }
    }
    
    /**
     * Aktualisiert den Zustand der E-Mail-Sektion abhängig von API-Key vorhanden/getestet.
     */
    private void updateEmailSectionByApiKey() {
        // An exception while reading the key or the tested flag leaves both false, which disables
        // the e-mail section.
        boolean hasApiKey = false;
        boolean apiKeyTested = false;
        try {
            String key = core.ExternalServicesConfig.getApiKey();
            hasApiKey = key != null && !key.trim().isEmpty();
            apiKeyTested = core.ExternalServicesConfig.isApiKeyTested();
        } catch (Exception e) {
            // ignore
        }
        boolean emailEnabled = core.ExternalServicesConfig.isSMTPEnabled();
        // The section is usable only with a non-blank key that has passed the test. The tab
        // buttons and both auth panels also need e-mail sending enabled, while the card container
        // follows the gate alone. Because setPanelEnabled on the container recurses into both
        // panels, the per-panel calls must come after it to narrow their state.
        boolean enableEmailSection = hasApiKey && apiKeyTested;

        if (emailSectionTitleRef != null) {
            emailSectionTitleRef.setEnabled(enableEmailSection);
        }
        if (emailSectionHintRef != null) {
            emailSectionHintRef.setVisible(!enableEmailSection);
        }
        if (emailRowComponentsRef != null) {
            for (Component c : emailRowComponentsRef) {
                if (c != null) {
                    c.setEnabled(enableEmailSection);
                }
            }
        }
        if (smtpTabButtonRefForApiKey != null) {
            smtpTabButtonRefForApiKey.setEnabled(enableEmailSection && emailEnabled);
        }
        if (oauthTabButtonRefForApiKey != null) {
            oauthTabButtonRefForApiKey.setEnabled(enableEmailSection && emailEnabled);
        }
        if (tabContentPanelRefForApiKey != null) {
            setPanelEnabled(tabContentPanelRefForApiKey, enableEmailSection);
        }
        if (smtpPanelRefForApiKey != null) {
            setPanelEnabled(smtpPanelRefForApiKey, enableEmailSection && emailEnabled);
        }
        if (oauthPanelRefForApiKey != null) {
            setPanelEnabled(oauthPanelRefForApiKey, enableEmailSection && emailEnabled);
        }
        if (!enableEmailSection && smtpTabButtonRefForApiKey != null && oauthTabButtonRefForApiKey != null) {
            smtpTabButtonRefForApiKey.setBackground(Config.getAppInputDisabledBgColor());
            smtpTabButtonRefForApiKey.setForeground(Config.getAppLabelDisabledColor());
            oauthTabButtonRefForApiKey.setBackground(Config.getAppInputDisabledBgColor());
            oauthTabButtonRefForApiKey.setForeground(Config.getAppLabelDisabledColor());
        }
        // When the section is fully enabled, the SMTP and OAuth refreshes run last, so their own
        // rules override the blanket enabling above.
        if (enableEmailSection && emailEnabled) {
            if (smtpPanelRefForApiKey != null) {
                updateSMTPPanelState(smtpPanelRefForApiKey);
            }
            if (oauthPanelRefForApiKey != null) {
                updateOAuthPanelState(oauthPanelRefForApiKey);
            }
        }
    }
    
    /**
     * Aktiviert/deaktiviert die SMS-Verifizierungs-Sektion basierend auf getestet-Flag.
     */
    private void updateSMSVerificationSectionByTested() {
        // A failure reading the flag counts as not tested, which disables the whole SMS
        // verification panel.
        boolean tested = false;
        try {
            tested = core.ExternalServicesConfig.isSMSTested();
        } catch (Exception e) {
            // ignore
        }
        if (smsVerificationPanelRef != null) {
            setPanelEnabled(smsVerificationPanelRef, tested);
        }
    }

    /**
     * Aktiviert/deaktiviert SMS- und E-Mail-Verifizierungs-Sektionen je nach Internetverbindung.
     * SMS nur zusätzlich abhängig von SMS-Test.
     */
    private void updateVerificationSectionsByInternet() {
        // A failure in the connectivity check counts as offline: the hint is shown and both
        // verification panels are disabled.
        boolean internetOk = false;
        try {
            internetOk = core.ConnectionManager.isInternetAvailable();
        } catch (Exception e) {
            // ignore
        }

        if (verificationNoInternetHintRef != null) {
            verificationNoInternetHintRef.setVisible(!internetOk);
        }
        if (smsVerificationPanelRef != null) {
            // SMS verification needs both internet and the SMS-tested flag, while e-mail
            // verification needs only internet. Since this requires the tested flag as well, it
            // never enables the SMS panel where updateSMSVerificationSectionByTested() would
            // disable it.
            boolean smsEnabled = internetOk;
            if (smsEnabled) {
                try {
                    smsEnabled = core.ExternalServicesConfig.isSMSTested();
                } catch (Exception e) {
                    smsEnabled = false;
                }
            }
            setPanelEnabled(smsVerificationPanelRef, smsEnabled);
        }
        if (emailVerificationPanelRef != null) {
            setPanelEnabled(emailVerificationPanelRef, internetOk);
        }
    }
    
    /**
     * Fügt einen Eintrag für ein externes Dienst-Passwort hinzu (SMTP, ASPSMS, OAuth-Secret, API-Key).
     */
    private void addExternalServicePasswordEntry(JPanel panel, GridBagConstraints gbc, String beschreibung,
            String key, String tooltip) {
        JLabel label = ConfigGUIUtils.createConfigEntryLabel(beschreibung);
        if (tooltip != null) {
            label.setToolTipText(tooltip);
        }
        
        // Passwort laden
        String currentPassword = null;
        // The key selects the getter: for the four keys listed, the stored secret is loaded; for
        // any other key, the field starts empty. A null or blank secret also shows as an empty
        // field.
        if (key.equals("smtp.oauth.client.secret")) {
            currentPassword = core.ExternalServicesConfig.getSMTPOAuthClientSecret();
        } else if (key.equals("smtp.password")) {
            currentPassword = core.ExternalServicesConfig.getSMTPPassword();
        } else if (key.equals("aspsms.password")) {
            currentPassword = core.ExternalServicesConfig.getASPSMSPassword();
        } else if (key.equals("api.key")) {
            currentPassword = core.ExternalServicesConfig.getApiKey();
        }
        PasswordFieldWithToggle passwordField = new PasswordFieldWithToggle(20, 
            currentPassword != null && !currentPassword.trim().isEmpty() ? currentPassword : "");
        ConfigGUIUtils.applyConfigInputSize(passwordField);
        if (tooltip != null) {
            passwordField.setToolTipText(tooltip);
        }
        JLabel statusLabel = ConfigGUIUtils.createConfigStatusLabel();
        JButton button = ConfigGUIUtils.createConfigSaveButton();
        gui.panel.ConfigEditorLayoutSupport.applyConfigRowLayout(gbc,
                12, 24);
        ConfigFormRowBuilder.addRow(panel, gbc, label, passwordField, button, statusLabel);
        host.registerPasswordToggleField(key, "dienste", passwordField);
        button.addActionListener(e -> {
            // Stores the untrimmed text, so leading and trailing spaces are kept. Text that trims
            // to empty is rejected with an error dialog, and nothing is written.
            String neuerWert = passwordField.getText();
            if (neuerWert.trim().isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                        "Das Passwort darf nicht leer sein.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (key.equals("smtp.oauth.client.secret")) {
                core.ExternalServicesConfig.setSMTPOAuthClientSecret(neuerWert);
            } else if (key.equals("smtp.password")) {
                core.ExternalServicesConfig.setSMTPPassword(neuerWert);
            } else if (key.equals("aspsms.password")) {
                core.ExternalServicesConfig.setASPSMSPassword(neuerWert);
            } else if (key.equals("api.key")) {
                core.ExternalServicesConfig.setApiKey(neuerWert);
            }
            if (core.ExternalServicesConfig.saveExternalServicesConfig()) {
                ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
                // After a successful save, smtp.password refreshes both e-mail panels, api.key
                // re-applies the e-mail section gate, and aspsms.password re-evaluates both
                // verification sections.
                host.dirtyState().syncField(key);
                // Falls SMTP-Passwort geändert wurde, Panel-Zustand aktualisieren
                if (key.equals("smtp.password") && currentSMTPPanel != null) {
                    updateSMTPPanelState(currentSMTPPanel);
                }
                if (key.equals("smtp.password") && currentOAuthPanel != null) {
                    updateOAuthPanelState(currentOAuthPanel);
                }
                if (key.equals("api.key")) {
                    updateEmailSectionByApiKey();
                }
                if (key.equals("aspsms.password")) {
                    updateSMSVerificationSectionByTested();
                    updateVerificationSectionsByInternet();
                }
            } else {
                ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
            }
        });
    }
    
    /**
     * Formatiert eine Telefonnummer automatisch für Schweizer Nummern.
     * Wandelt 0041/041/0XX in +41 um, lässt bestehende +-Nummern unverändert.
     */
    private static String formatPhoneNumber(String input) {
        // Removes everything except digits and "+", then rewrites a Swiss prefix. "0041 79 123 45
        // 67" becomes "+41791234567"; "041791234567" (12 characters) becomes "+41791234567"; "079
        // 123 45 67" becomes "+41791234567". "0413334455" has only 10 characters, so the 041 rule
        // is skipped and the leading-0 rule gives "+41413334455". Input starting with "+", or with
        // "00" but not "0041", keeps its characters. Null or empty input gives "".
        if (input == null || input.isEmpty()) return "";
        String digits = input.replaceAll("[^0-9+]", "");
        // 0041/041 → +41
        if (digits.startsWith("0041")) {
            digits = "+41" + digits.substring(4);
        } else if (digits.startsWith("041") && digits.length() > 10) {
            digits = "+41" + digits.substring(3);
        } else if (digits.startsWith("0") && !digits.startsWith("00")) {
            // 079... → +4179...
            digits = "+41" + digits.substring(1);
        }
        return digits;
    }
    
    /**
     * Validiert eine Telefonnummer.
     * @return Fehlermeldung oder null bei gültiger Nummer
     */
    private static String validatePhoneNumber(String phone) {
        // Checks in this order: empty, leading "+", only digits after the "+", Swiss length, then
        // overall length; the first failure returns its message. "+41791234567" (12 characters)
        // passes, "+4179123456" (11) fails the Swiss rule, "+491701234567" (13) passes, "+1234567"
        // (8) passes, and "+12345" (6) fails the 8–16 range.
        if (phone == null || phone.isEmpty()) {
            return "Bitte geben Sie eine Telefonnummer ein.";
        }
        if (!phone.startsWith("+")) {
            return "Die Nummer muss mit '+' beginnen (z.B. +41791234567).";
        }
        // Ab hier ist das erste Zeichen '+' bekannt, nur Ziffern erlaubt
        String digitsOnly = phone.substring(1);
        if (!digitsOnly.matches("\\d+")) {
            return "Die Nummer darf nach dem '+' nur Ziffern enthalten.";
        }
        // Schweizer Nummern: +41 + 9 Ziffern = 12 Zeichen total
        if (phone.startsWith("+41") && phone.length() != 12) {
            return "Schweizer Nummern müssen 12 Zeichen lang sein (z.B. +41791234567).";
        }
        if (phone.length() < 8 || phone.length() > 16) {
            return "Die Nummer muss zwischen 8 und 16 Zeichen lang sein.";
        }
        return null;
    }
}
