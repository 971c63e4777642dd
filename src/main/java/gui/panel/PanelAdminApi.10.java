package gui.panel;

import core.AdminApiConfig;
import core.ApiKeyPrefixes;
import core.Config;
import core.SharedConfigManager;

import gui.DesignTokens;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import service.AdminApiService;
import util.PasswordFieldWithToggle;
import util.UIUtils;

public class PanelAdminApi extends JPanel {
  
  private PasswordFieldWithToggle apiKeyField;
  private final AdminApiService adminApiService;
  
  // Setup-Wizard State
  private int currentSetupStep = 0;
  
  // Setup-Wizard Komponenten (für Zugriff in showStep-Methoden)
  private JPanel setupContentPanel;
  private JButton setupNextButton;
  
  // Setup-Wizard Step 1 Komponenten
  private PasswordFieldWithToggle setupApiKeyField;
  private JLabel setupStatusLabel;
  private JLabel setupPingDotLabel;
  
  // Zustand: Verbindungstest erfolgreich
  private boolean apiKeyTested = false;
  
  // ─── Setup-Wizard Colors ───
  private static final Color JP_CONNECT_BLUE           = PanelAdminApi.JP_API_BLUE;
  private static final Color JP_CONNECT_INFO_BG        = PanelAdminApi.JP_API_INFO_BG;
  private static final Color JP_CONNECT_INFO_BORDER    = new Color(0xB5, 0xD4, 0xF4);
  private static final Color JP_CONNECT_SUCCESS_TEXT   = new Color(0x3B, 0x6D, 0x11);
  private static final Color JP_CONNECT_WARN_TEXT      = new Color(0x85, 0x4F, 0x0B);
  
  private JPanel setupWizardOriginsListInner;
  private JScrollPane setupWizardOriginsListScroll;
  
  
  /**
   * Builds the first wizard card: key entry, a connection test and a status row. Next can only be
   * enabled by a successful test, and any later edit of the key disables it again.
   */
  private void showStep1_ApiKey() {
    JPanel outer = new JPanel(new GridBagLayout());
    outer.setOpaque(false);
    GridBagConstraints ogbc = new GridBagConstraints();
    ogbc.gridx = 0;
    ogbc.gridy = 0;
    ogbc.weightx = 1.0;
    ogbc.weighty = 1.0;
    ogbc.anchor = GridBagConstraints.NORTHWEST;
    ogbc.fill = GridBagConstraints.HORIZONTAL;
    ogbc.insets = new Insets(0, 0, 0, 0);
    
    JPanel card = new JPanel(new GridBagLayout());
    card.setBackground(Color.WHITE);
    card.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
        BorderFactory.createEmptyBorder(20, 20, 20, 20)));
    Dimension cardMax = new Dimension(680, Integer.MAX_VALUE);
    card.setMaximumSize(cardMax);
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(0, 0, 14, 0);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    
    JLabel stepTitle = new JLabel("Schritt 1: ADMIN API-Key eingeben");
    // Gives 14 pt bold: the size comes from the first derive, and the second keeps it while
    // changing the style.
    stepTitle.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14).deriveFont(Font.BOLD));
    stepTitle.setForeground(Config.getAppTextColor());
    card.add(stepTitle, gbc);
    
    setupPingDotLabel = new JLabel(" ");
    setupPingDotLabel.setPreferredSize(new Dimension(12, 16));
    
    gbc.gridy++;
    gbc.insets = new Insets(0, 0, 16, 0);
    JPanel infoBox = new JPanel(new BorderLayout());
    infoBox.setBackground(JP_CONNECT_INFO_BG);
    infoBox.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(JP_CONNECT_INFO_BORDER, 1),
        BorderFactory.createEmptyBorder(12, 14, 12, 14)));
    
    JLabel infoText = new JLabel(
        "<html><body style='font-size:12px;color:#0C447C'>"
            + "Geben Sie Ihren ADMIN API-Key ein. Dieser wird ben\u00f6tigt, um die API zu verwenden."
            + "<br>Der ADMIN API-Key wird mit dem Header <code style='font-family:monospace;font-size:11px'>X-API-Key</code> an die API gesendet."
            + "<br>Ohne einen g\u00fcltigen ADMIN API-Key k\u00f6nnen die weiteren Schritte nicht durchgef\u00fchrt werden."
            + "</body></html>");
    infoBox.add(infoText, BorderLayout.CENTER);
    card.add(infoBox, gbc);
    
    gbc.gridy++;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    JLabel apiKeyCaption = new JLabel("ADMIN API-Key:");
    apiKeyCaption.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13));
    apiKeyCaption.setForeground(DesignTokens.TEXT_SECONDARY);
    card.add(apiKeyCaption, gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // Reloads from the database before reading, so the field is prefilled with the current stored
    // key rather than a stale cached one.
    SharedConfigManager.reloadApiKeysFromDatabase();
    String savedApiKey = AdminApiConfig.getAdminApiKey();
    // Falls back to an empty field when no key is stored.
    setupApiKeyField = new PasswordFieldWithToggle(40,
        savedApiKey != null && !savedApiKey.isEmpty() ? savedApiKey : "");
    setupApiKeyField.setFont(Config.getAppTextFont());
    
    // Every change to the key marks it as untested, so Next cannot go on with a key other than the
    // one that passed the ping. The UI reset only happens while the wizard is still on step 0.
    setupApiKeyField.getPasswordField().getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        apiKeyTested = false;
        if (setupNextButton != null && currentSetupStep == 0) {
          setupNextButton.setEnabled(false);
        }
        if (setupStatusLabel != null && currentSetupStep == 0) {
          // A single space instead of an empty string keeps the label's line height, so the status
          // row does not collapse and shift the layout.
          setupStatusLabel.setText(" ");
          applySetupPingRowStyle(0);
        }
      }
      
      @Override
      public void removeUpdate(DocumentEvent e) {
        apiKeyTested = false;
        if (setupNextButton != null && currentSetupStep == 0) {
          setupNextButton.setEnabled(false);
        }
        if (setupStatusLabel != null && currentSetupStep == 0) {
          setupStatusLabel.setText(" ");
          applySetupPingRowStyle(0);
        }
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        apiKeyTested = false;
        if (setupNextButton != null && currentSetupStep == 0) {
          setupNextButton.setEnabled(false);
        }
        if (setupStatusLabel != null && currentSetupStep == 0) {
          setupStatusLabel.setText(" ");
          applySetupPingRowStyle(0);
        }
      }
    });
    
    JButton testButton = createAdminApiButton("Verbindung testen", false);
    // Key-Feld + Button in einer Zeile
    JPanel apiKeyRowPanel = new JPanel(new BorderLayout(8, 0));
    apiKeyRowPanel.setBackground(card.getBackground());
    apiKeyRowPanel.add(setupApiKeyField, BorderLayout.CENTER);
    apiKeyRowPanel.add(testButton, BorderLayout.EAST);
    card.add(apiKeyRowPanel, gbc);
    
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 2;
    gbc.insets = new Insets(12, 0, 0, 0);
    JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    statusRow.setOpaque(false);
    statusRow.add(setupPingDotLabel);
    statusRow.add(setupStatusLabel);
    card.add(statusRow, gbc);
    
    outer.add(card, ogbc);
    
    // The checks run in this order (empty, connector, widget, then admin prefix) so that a key of
    // the wrong kind gets a specific message instead of the generic prefix error.
    testButton.addActionListener(e -> {
      String apiKey = setupApiKeyField.getText().trim();
      if (apiKey.isEmpty()) {
        setupStatusLabel.setText("Bitte geben Sie einen API-Key ein");
        setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
        // Style code 3 goes with every error message in this class.
        applySetupPingRowStyle(3);
        return;
      }
      
      // Prefix-Prüfung: Connector-Key oder Widget-Key direkt ablehnen
      if (ApiKeyPrefixes.isConnector(apiKey)) {
        setupStatusLabel.setText("Dies ist ein Connector-Key. Bitte verwenden Sie den Admin API-Key (CD_PROD_ADM_\u2026).");
        setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
        applySetupPingRowStyle(3);
        return;
      }
      if (ApiKeyPrefixes.isWidget(apiKey)) {
        setupStatusLabel.setText("Dies ist ein Widget-Key. Bitte verwenden Sie den Admin API-Key (CD_PROD_ADM_\u2026).");
        setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
        applySetupPingRowStyle(3);
        return;
      }
      
      // Format-Prüfung: muss mit CD_PROD_ADM_ beginnen (gibt konkreten Hinweis, kein generisches "Ungültig")
      if (!ApiKeyPrefixes.isAdmin(apiKey)) {
        setupStatusLabel.setText("Ungültiges Key-Präfix. Ein gültiger Admin-Key beginnt mit \"CD_PROD_ADM_\".");
        setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
        applySetupPingRowStyle(3);
        return;
      }
      
      setupStatusLabel.setText("Verbindung wird getestet\u2026");
      setupStatusLabel.setForeground(JP_CONNECT_WARN_TEXT);
      applySetupPingRowStyle(1);
      testButton.setEnabled(false);
      
      // Runs on the event dispatch thread, so the labels and buttons can be updated directly from
      // the ping result.
      SwingUtilities.invokeLater(() -> {
        boolean success = adminApiService.ping(apiKey);
        
        if (success) {
          setupStatusLabel.setText("Verbindung erfolgreich");
          setupStatusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
          applySetupPingRowStyle(2);
          
          // API-Key sicher speichern
          try {
            // The key is stored first. If that throws, the early return skips the verified flag
            // and the config save, so no unsaved key is ever marked as verified.
            AdminApiConfig.setAdminApiKey(apiKey);
          } catch (IllegalStateException secEx) {
            setupStatusLabel.setText("Sicheres Speichern des API-Keys fehlgeschlagen.");
            setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
            applySetupPingRowStyle(3);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Der API-Key konnte nicht sicher verschlüsselt gespeichert werden.\n\n"
                    + secEx.getMessage(),
                "Sicherheitsfehler",
                JOptionPane.ERROR_MESSAGE);
            // Needed here because the early return skips the re-enable at the end of this block.
            testButton.setEnabled(true);
            return;
          }
          AdminApiConfig.setAdminApiKeyVerified(true);
          AdminApiConfig.saveAdminApiConfig();
          updateInteractionButtons();
          
          // Mirrors the tested key into the main panel's field so both views hold the same key.
          if (apiKeyField != null) {
            apiKeyField.setText(apiKey);
          }
          
          apiKeyTested = true;
          if (setupNextButton != null) {
            setupNextButton.setEnabled(true);
          }
        } else {
          setupStatusLabel.setText("Verbindung fehlgeschlagen. Bitte überprüfen Sie den API-Key.");
          setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
          applySetupPingRowStyle(3);
          
          apiKeyTested = false;
          // Only touches Next while still on step 0, so a late result cannot disable the button on
          // a later step.
          if (setupNextButton != null && currentSetupStep == 0) {
            setupNextButton.setEnabled(false);
          }
        }
        testButton.setEnabled(true);
      });
    });
    
    // The card is rebuilt each time the step is shown. The success state is restored only if this
    // session's test passed and the stored config is also marked verified.
    if (apiKeyTested && AdminApiConfig.isAdminApiKeyVerified()) {
      setupStatusLabel.setText("Verbindung erfolgreich");
      setupStatusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
      applySetupPingRowStyle(2);
    } else {
      setupStatusLabel.setText(" ");
      setupStatusLabel.setForeground(DesignTokens.TEXT_SECONDARY);
      applySetupPingRowStyle(0);
    }
    
    setupContentPanel.add(outer, BorderLayout.NORTH);
  }
  
  /** API-Key für den Setup-Wizard (Setup-Feld, Hauptfeld oder gespeichert). */
  private String getSetupWizardApiKey() {
    String fromWizard = setupApiKeyField != null ? setupApiKeyField.getText().trim() : "";
    if (!fromWizard.isEmpty()) {
      return fromWizard;
    }
    if (apiKeyField != null) {
      String k = apiKeyField.getText().trim();
      if (!k.isEmpty()) {
        return k;
      }
    }
    String stored = AdminApiConfig.getAdminApiKey();
    return stored != null ? stored.trim() : "";
  }
  
  /**
   * Does nothing until the list panel exists. An empty key clears the list without calling the
   * service, and a null result counts as an empty list.
   */
  private void reloadSetupWizardOriginsRows() {
    if (setupWizardOriginsListInner == null) {
      return;
    }
    setupWizardOriginsListInner.removeAll();
    String apiKey = getSetupWizardApiKey();
    if (apiKey.isEmpty()) {
      setupWizardOriginsListInner.revalidate();
      setupWizardOriginsListInner.repaint();
      adjustSetupWizardEntryListScrollHeight(setupWizardOriginsListScroll,
          setupWizardOriginsListInner);
      return;
    }
    List<Map<String, Object>> origins = adminApiService.getWidgetOrigins(apiKey);
    if (origins == null) {
      origins = Collections.emptyList();
    }
    boolean first = true;
    for (Map<String, Object> o : origins) {
      Object idObj = o.get("id");
      Object originObj = o.get("origin");
      // Entries with a non-numeric or non-positive id, or with no origin, are skipped. For
      // example, ids 3, 0 and 5 give two rows (3 and 5) with one strut between them.
      int id = idObj instanceof Number ? ((Number) idObj).intValue() : 0;
      String originUrl = originObj != null ? String.valueOf(originObj) : "";
      if (id <= 0 || originUrl.isEmpty()) {
        continue;
      }
      // Spacing goes only between rows, never before the first one.
      if (!first) {
        setupWizardOriginsListInner.add(Box.createVerticalStrut(6));
      }
      first = false;
      setupWizardOriginsListInner.add(buildSetupWizardOriginRowPanel(id, originUrl));
    }
    setupWizardOriginsListInner.revalidate();
    setupWizardOriginsListInner.repaint();
    adjustSetupWizardEntryListScrollHeight(setupWizardOriginsListScroll,
        setupWizardOriginsListInner);
  }
  
  /**
   * One origin row with a delete button. The delete runs only after a Yes confirmation.
   */
  private JPanel buildSetupWizardOriginRowPanel(int originId, String originUrl) {
    JPanel row = new JPanel(new BorderLayout(12, 0));
    row.setOpaque(true);
    row.setBackground(DesignTokens.BG_TABLE_ALT);
    row.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
        BorderFactory.createEmptyBorder(9, 12, 9, 12)));
    JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    left.setOpaque(false);
    ImageIcon globeIc = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/globe.svg", 13);
    JLabel globeLbl = globeIc != null ? new JLabel(globeIc) : new JLabel();
    JLabel urlLbl = new JLabel(originUrl);
    urlLbl.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    urlLbl.setForeground(JP_CONNECT_BLUE);
    left.add(globeLbl);
    left.add(urlLbl);
    JButton removeBtn = createSetupWizardRemoveIconButton("Entfernen", e -> {
      int choice = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
          "Widget-Origin wirklich löschen?\n\n" + originUrl,
          "Origin entfernen",
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);
      if (choice != JOptionPane.YES_OPTION) {
        return;
      }
      // The key is read at click time, not when the row was built, so a key changed in the
      // meantime is the one that gets used. With no key the click does nothing.
      String apiKey = getSetupWizardApiKey();
      if (apiKey.isEmpty()) {
        return;
      }
      SwingUtilities.invokeLater(() -> {
        boolean success = adminApiService.deleteWidgetOrigin(originId, apiKey);
        if (success) {
          // On success both the wizard list and the main origins list are reloaded, so neither one
          // still shows the deleted entry.
          reloadSetupWizardOriginsRows();
          loadWidgetOrigins(false);
        } else {
          JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
              "Der Origin konnte nicht gelöscht werden. Bitte prüfen Sie die Verbindung und den API-Key.",
              "Fehler",
              JOptionPane.ERROR_MESSAGE);
        }
      });
    });
    row.add(left, BorderLayout.CENTER);
    row.add(removeBtn, BorderLayout.EAST);
    return row;
  }
}
