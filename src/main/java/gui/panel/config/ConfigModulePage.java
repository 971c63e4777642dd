/*
 * Builds the settings page for the module catalog: a title, an info banner, one editable URL row
 * with its own save button, and a test button whose result shows in a status label and a dialog.
 * create places every item in a GridBagLayout by reusing one GridBagConstraints object. Full-width
 * items widen gridwidth to 4 and then restore it to 1, and gridy advances after each row. The text
 * field returned by addConfigEntryWithoutReset is also read by the test logic, which enables the
 * test button only for an https URL. The catalog fetch runs on a background thread and hands its
 * result back to the Swing event thread.
 */
package gui.panel.config;

import core.Config;
import core.ConnectionManager;
import core.ModuleCatalogClient;

import gui.panel.ConfigFormRowBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import util.ConfigGUIUtils;
import util.PasswordFieldWithToggle;
import util.SvgLoader;
import util.UIUtils;

/**
 * Section Modul (Update-Katalog).
 */
public final class ConfigModulePage {

    private ConfigModulePage() {}

    /**
     * Each call builds a new panel; all widgets and listeners are local to the call, so no state
     * is shared between panels.
     */
    public static JPanel create(ConfigCriticalHost host) {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppConfigContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
        // The constraints object is changed row by row; HORIZONTAL fill stretches components to
        // their cell, and weightx 0 gives the columns no extra width.
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;

        // Titel: Modulkatalog
        JLabel titleModul = new JLabel("Modulkatalog");
        titleModul.setFont(Config.getAppFontH3());
        titleModul.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.insets = new Insets(0, 0, 12, 0);
        panel.add(titleModul, gbc);
        // Restores single-column width and the normal row insets so later rows do not inherit the
        // title's settings.
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);

        gbc.gridy++;
        // Hinweis: Öffentlicher HTTPS-Katalog, im Warn-Banner-Stil (Icon + fetter Prefix)
        JPanel moduleInfoBanner = createDiamondWarningBanner("INFO:",
                "Öffentlicher HTTPS-Katalog (JSON) für Modulnamen und -status. Keine Zugangsdaten nötig.");
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.insets = new Insets(10, 10, 15, 10);
        panel.add(moduleInfoBanner, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(10, 10, 10, 10);

        gbc.gridy++;
        // The key contains no password spelling, so the returned component is a plain JTextField
        // and the instanceof checks below succeed.
        final JComponent urlField = addConfigEntryWithoutReset(panel, gbc,
                "Katalog-URL", Config.getModuleCatalogUrl(), "module.catalog.url");

        JButton testButton = ConfigGUIUtils.createConfigActionButton("Katalog testen");
        testButton.setEnabled(false);
        testButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        JLabel testStatusLabel = new JLabel(" ");
        testStatusLabel.setFont(Config.getAppFont().deriveFont(11f));
        final Runnable updateTestButtonState = () -> {
            String url = urlField instanceof JTextField ? ((JTextField) urlField).getText() : "";
            testButton.setEnabled(url != null && !url.trim().isEmpty() && url.trim().toLowerCase().startsWith("https://"));
        };
        // All three document events run the same check, so inserts and removals keep the button in
        // step with the text.
        final DocumentListener fieldChangeListener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updateTestButtonState.run(); }
            @Override public void removeUpdate(DocumentEvent e) { updateTestButtonState.run(); }
            @Override public void changedUpdate(DocumentEvent e) { updateTestButtonState.run(); }
        };
        if (urlField instanceof JTextField) {
            ((JTextField) urlField).getDocument().addDocumentListener(fieldChangeListener);
        }
        // Runs once now because the listener reacts only to later edits, not to the value the
        // field was created with.
        updateTestButtonState.run();
        testButton.addActionListener(e -> {
            // Disabling the button blocks further clicks until the result arrives, although an
            // edit to the URL can re-enable it through the document listener.
            testButton.setEnabled(false);
            testButton.setText("Teste...");
            testStatusLabel.setText("Katalog wird geladen...");
            testStatusLabel.setForeground(Color.GRAY);
            // The fetch runs on a new thread so the event thread, and with it the UI, stays
            // responsive while the catalog loads.
            new Thread(() -> {
                ConnectionManager.resetCache();
                String rawResult = ModuleCatalogClient.testCatalogFetch();
                // The result is split at its first pipe: "SUCCESS|Catalog OK" gives type SUCCESS
                // and message Catalog OK, while a string with no pipe gives an empty type and uses
                // the whole string as the message.
                String type = rawResult.contains("|") ? rawResult.substring(0, rawResult.indexOf('|')) : "";
                String message = rawResult.contains("|") ? rawResult.substring(rawResult.indexOf('|') + 1) : rawResult;
                SwingUtilities.invokeLater(() -> {
                    testButton.setText("Katalog testen");
                    // Re-enabling goes through the URL check instead of setEnabled(true), so an
                    // edit made during the test is respected.
                    updateTestButtonState.run();
                    // Only SUCCESS counts as reachable for the label; WARNING, any other type and
                    // an empty type all show the red text.
                    if ("SUCCESS".equals(type)) {
                        testStatusLabel.setText("Katalog erreichbar");
                        testStatusLabel.setForeground(new Color(0, 150, 0));
                    } else {
                        testStatusLabel.setText("Katalog nicht erreichbar");
                        testStatusLabel.setForeground(new Color(200, 0, 0));
                    }
                    // The dialog has three levels: SUCCESS maps to information, WARNING to
                    // warning, and everything else, including an empty type, to error.
                    int messageType = "SUCCESS".equals(type) ? JOptionPane.INFORMATION_MESSAGE :
                                     ("WARNING".equals(type) ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(panel), message, "Modulkatalog-Test", messageType);
                });
            }).start();
        });
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(15, 10, 10, 10);
        panel.add(testButton, gbc);
        gbc.gridx = 2;
        gbc.gridwidth = 2;
        panel.add(testStatusLabel, gbc);
        gbc.gridy++;

        return panel;
    }

    /**
     * Adds one row with a label, an input field, a save button and a status label, then returns
     * the input so the caller can read it and listen to it. wert is only the initial content, and
     * null becomes an empty field.
     */
    private static JComponent addConfigEntryWithoutReset(JPanel panel, GridBagConstraints gbc,
            String beschreibung, String wert, String key) {
        // In client mode a shared key gets the DB-overridden styling below; its save button still
        // works the same way.
        final boolean isDbOverridden = Config.isClientMode() && Config.isSharedConfigKey(key);
        
        final JLabel label = ConfigGUIUtils.createConfigEntryLabel(beschreibung);
        final JComponent inputField;
        final JLabel statusLabel = ConfigGUIUtils.createConfigStatusLabel();

        // Prüfe ob es ein Passwortfeld ist
        final boolean isPassword = key.contains("password") || key.contains("Password") || 
                                   key.contains("passwort") || key.contains("Passwort");
        
        // Four exact spellings are searched as substrings of the key, so "db.Passwort" gets the
        // toggle field but "db.PASSWORD" does not.
        if (isPassword) {
            final PasswordFieldWithToggle passwordField = new PasswordFieldWithToggle(20, wert != null ? wert : "");
            ConfigGUIUtils.applyConfigInputSize(passwordField);
            inputField = passwordField;
        } else {
            final JTextField textField = new JTextField(wert != null ? wert : "");
            ConfigGUIUtils.applyConfigInputSize(textField);
            inputField = textField;
        }

        final JButton button = ConfigGUIUtils.createConfigSaveButton();
        
        ConfigCriticalFormSupport.applyConfigRowLayout(gbc);
        ConfigFormRowBuilder.addRow(panel, gbc, label, inputField, button, statusLabel);

        // Visuelle Markierung für DB-überschriebene Felder
        if (isDbOverridden) {
            ConfigGUIUtils.applyDbOverriddenStyle(label, inputField, button, statusLabel);
        }

        button.addActionListener(e -> {
            // Ermittle den neuen Wert je nachdem, ob es ein Passwortfeld ist
            String newValue;
            if (isPassword) {
                if (inputField instanceof PasswordFieldWithToggle) {
                    newValue = ((PasswordFieldWithToggle) inputField).getText();
                } else {
                    char[] pwChars = ((JPasswordField) inputField).getPassword();
                    newValue = new String(pwChars);
                    Arrays.fill(pwChars, '\0'); // Zero out password chars
                }
            } else {
                newValue = ((JTextField) inputField).getText();
            }
            
            // Zusätzliche Sicherheitsprüfung für Modulkatalog-URL Änderungen
            boolean isModuleCatalogChange = key.startsWith("module.catalog.");
            // Keys under module.catalog. need a Yes in the dialog; No or closing it returns before
            // anything is written. The dialog's current value is wert as captured when the row was
            // built, and an empty or null value reads (leer).
            if (isModuleCatalogChange) {
                int confirm = JOptionPane.showConfirmDialog(
                    UIUtils.dialogParent(panel),
                    "Sind Sie sicher, dass Sie den Modulkatalog ändern möchten?\n\n"
                    + "Eine falsche URL kann dazu führen, dass Modulnamen nicht aktualisiert werden.\n\n"
                    + "Aktueller Wert: " + (wert != null && !wert.isEmpty() ? wert : "(leer)") + "\n"
                    + "Neuer Wert: " + (newValue != null && !newValue.isEmpty() ? newValue : "(leer)"),
                    "Modulkatalog ändern",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
                );
                
                if (confirm != JOptionPane.YES_OPTION) {
                    return; // Benutzer hat abgebrochen
                }
            }
            
            // The status label reports what saveProperties returns: true shows Gespeichert, false
            // shows Fehler.
            Config.setValue(key, newValue);
            if (Config.saveProperties()) {
                ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
            } else {
                ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
            }
        });

        return inputField;
    }

    /**
     * The & is replaced first so the entities added by the later replacements are not escaped
     * again; a<b becomes a&lt;b, and null yields an empty string.
     */
    private static String escapeHtmlBanner(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Each channel becomes two lowercase hex digits, so Color(185, 28, 28) becomes #b91c1c.
     */
    private static String toCssRgb(Color c) {
        return String.format("#%02x%02x%02x",
            c.getRed() & 0xff, c.getGreen() & 0xff, c.getBlue() & 0xff);
    }

    /**
     * Warn-Icon + HTML: fetter Prefix + Text, Warn-Rot nur für den Prefix.
     */
    private static JPanel createDiamondWarningBanner(String warnPrefix, String bodyText) {
        // A 10-pixel horizontal gap separates the icon in WEST from the text in CENTER; the
        // compound border draws a 1-pixel line outside 10/12 pixels of padding.
        JPanel wrap = new JPanel(new BorderLayout(10, 0));
        wrap.setOpaque(true);
        wrap.setBackground(new Color(255, 248, 248));
        wrap.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(220, 82, 82), 1),
            BorderFactory.createEmptyBorder(10, 12, 10, 12)
        ));

        ImageIcon icon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/diamond-exclamation.svg", 22);
        JLabel iconLabel = new JLabel(icon);
        iconLabel.setOpaque(false);
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        wrap.add(iconLabel, BorderLayout.WEST);

        Color warnRed = new Color(185, 28, 28);
        Color bodyFg = Config.getAppTextColor();
        // The size follows the app text font but never goes below 11pt: 9.6 rounds to 10 and
        // becomes 11, while 13.4 rounds to 13.
        int fs = Math.max(11, Math.round(Config.getAppTextFont().getSize2D()));
        // Both parts are escaped because JLabel renders text that starts with <html> as HTML; only
        // the prefix gets the red, weight-600 style.
        String html = "<html><body style='margin:0'>"
            + "<span style='color:" + toCssRgb(warnRed) + "; font-weight:600; font-size:" + fs + "pt'>"
            + escapeHtmlBanner(warnPrefix) + "</span> "
            + "<span style='color:" + toCssRgb(bodyFg) + "; font-weight:400; font-size:" + fs + "pt'>"
            + escapeHtmlBanner(bodyText) + "</span></body></html>";

        JLabel msg = new JLabel(html);
        msg.setOpaque(false);
        msg.setVerticalAlignment(SwingConstants.TOP);
        wrap.add(msg, BorderLayout.CENTER);
        return wrap;
    }
}
