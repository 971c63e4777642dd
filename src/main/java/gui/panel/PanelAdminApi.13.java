package gui.panel;

import core.AdminApiConfig;
import core.Config;

import gui.DesignTokens;
import gui.component.UnderlineTabPane;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import service.AdminApiService;
import util.PasswordFieldWithToggle;
import util.UIUtils;

/**
 * Tab-Panel fuer Admin API Verwaltung.
 */
public class PanelAdminApi extends JPanel {
    
    private final AdminApiService adminApiService;
    
    private UnderlineTabPane tabbedPane;

    private PasswordFieldWithToggle apiKeyField;

    private int currentSetupStep = 0;
    private JPanel setupContentPanel;
    private PasswordFieldWithToggle setupApiKeyField;
    private JLabel setupStatusLabel;
    private boolean apiKeyTested = false; // Flag fuer Wizard-Fortschritt
    /** Farbe fuer Erfolgstexte (gruen). */
    private static final Color JP_CONNECT_SUCCESS_TEXT = new Color(59, 109, 17);
    private static final Color WIZARD_BADGE_OPEN_FG = new Color(59, 109, 17);
    /**
     * Builds the final wizard step into setupContentPanel: the embed snippet, a copy button and a
     * checklist. The checklist's service calls run directly here, so the step is not shown until
     * getWidgetOrigins and getCapacities return.
     */
    private void showStep4_WidgetEmbed() {
        // The GridBag wrapper with weighty 1.0 and a NORTHWEST anchor pins the card to the top
        // left instead of centring it in the spare height. HORIZONTAL fill stretches it across the
        // cell width.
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

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(Color.WHITE);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                BorderFactory.createEmptyBorder(20, 20, 20, 20)));
        // This limits the width only in layouts that honour the maximum size. The height stays
        // unbounded so the card can grow with its content.
        card.setMaximumSize(new java.awt.Dimension(680, Integer.MAX_VALUE));

        JLabel stepTitle = new JLabel("Schritt 4: Abschluss – Widget in Website einbinden");
        stepTitle.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f).deriveFont(Font.BOLD));
        stepTitle.setForeground(Config.getAppTextColor());
        stepTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(stepTitle);
        card.add(Box.createVerticalStrut(16));

        JLabel descPrimary = new JLabel("Kopieren Sie den folgenden HTML-Code und fügen Sie ihn in Ihre Website ein.");
        descPrimary.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        descPrimary.setForeground(Config.getAppTextColor());
        descPrimary.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(descPrimary);
        card.add(Box.createVerticalStrut(8));

        JTextArea descSecondary = new JTextArea(
                "Dies ist der letzte Schritt «Abschluss» der Einrichtungsübersicht. "
                        + "Das Widget wird automatisch geladen und zeigt das Anmeldeformular an. "
                        + "Stellen Sie sicher, dass Sie den Tenant-Code korrekt eingeben.");
        descSecondary.setEditable(false);
        descSecondary.setOpaque(false);
        descSecondary.setLineWrap(true);
        descSecondary.setWrapStyleWord(true);
        descSecondary.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        descSecondary.setForeground(DesignTokens.TEXT_SECONDARY);
        descSecondary.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        descSecondary.setAlignmentX(Component.LEFT_ALIGNMENT);
        descSecondary.setColumns(56);
        card.add(descSecondary);
        card.add(Box.createVerticalStrut(16));

        final String embedSnippet =
                "<script\n"
                        + "  src=\"https://widget.booking.example/embed.js\"\n"
                        + "  data-api-base=\"https://api.booking.example/v1\"\n"
                        + "  data-tenant=\"IHR_TENANT_CODE\"\n"
                        + "  data-target=\"#booking-widget\"\n"
                        + "  data-title=\"Mosterei Anmeldung\"\n"
                        + "></script>\n\n"
                        + "<div id=\"booking-widget\"></div>";

        JTextArea codeArea = new JTextArea(embedSnippet);
        codeArea.setEditable(false);
        codeArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        codeArea.setBackground(DesignTokens.BG_TABLE_ALT);
        codeArea.setForeground(Config.getAppTextColor());
        codeArea.setOpaque(true);
        codeArea.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                BorderFactory.createEmptyBorder(14, 16, 14, 16)));
        codeArea.setLineWrap(false);
        codeArea.setWrapStyleWord(false);
        codeArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        codeArea.setTabSize(2);
        // Limit -1 would also count a trailing empty line if the snippet ended with a newline.
        // Here it yields 9 lines, including the blank line between </script> and <div>.
        int embedLines = embedSnippet.split("\n", -1).length;
        codeArea.setRows(Math.max(1, embedLines));
        codeArea.setColumns(64);

        JScrollPane codeScroll = new JScrollPane(codeArea);
        codeScroll.setBorder(BorderFactory.createEmptyBorder());
        codeScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        codeScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        codeScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // With 9 lines, 28 * 9 + 40 = 292, so the height is clamped to 220 and the vertical scroll
        // bar appears as needed.
        codeScroll.setPreferredSize(new java.awt.Dimension(640, Math.min(220, 28 * embedLines + 40)));
        codeScroll.setMaximumSize(new java.awt.Dimension(680, 320));
        card.add(codeScroll);
        card.add(Box.createVerticalStrut(16));

        ImageIcon copyIcon = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/file-export.svg", 13);
        ImageIcon checkIconSm = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/check.svg", 13);
        JButton copyButton = new JButton("Code kopieren");
        copyButton.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f).deriveFont(Font.BOLD));
        copyButton.setForeground(DesignTokens.TEXT_SECONDARY);
        copyButton.setBackground(Color.WHITE);
        copyButton.setOpaque(true);
        copyButton.setContentAreaFilled(true);
        copyButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                BorderFactory.createEmptyBorder(8, 20, 8, 20)));
        copyButton.setFocusPainted(false);
        if (copyIcon != null) {
            copyButton.setIcon(copyIcon);
            copyButton.setHorizontalTextPosition(SwingConstants.RIGHT);
            copyButton.setIconTextGap(6);
        }
        copyButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        copyButton.addActionListener(e -> {
            // selectAll comes first because copy only transfers the current selection to the
            // system clipboard. The selection stays visible afterwards.
            codeArea.selectAll();
            codeArea.copy();
            copyButton.setText("Kopiert");
            if (checkIconSm != null) {
                copyButton.setIcon(checkIconSm);
            } else {
                copyButton.setIcon(null);
            }
            copyButton.setForeground(WIZARD_BADGE_OPEN_FG);
            copyButton.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(WIZARD_BADGE_OPEN_FG, 1),
                    BorderFactory.createEmptyBorder(8, 20, 8, 20)));
            // This one-shot 2-second timer restores the idle look. Swing timers fire on the event
            // dispatch thread, so the button is updated directly.
            Timer resetCopyUi = new Timer(2000, ev2 -> {
                copyButton.setText("Code kopieren");
                // copyIcon is null when the SVG could not be loaded, in which case the button goes
                // back to text only.
                copyButton.setIcon(copyIcon);
                copyButton.setForeground(DesignTokens.TEXT_SECONDARY);
                copyButton.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                        BorderFactory.createEmptyBorder(8, 20, 8, 20)));
            });
            resetCopyUi.setRepeats(false);
            resetCopyUi.start();
        });
        card.add(copyButton);
        card.add(Box.createVerticalStrut(16));

        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setForeground(DesignTokens.COLOR_BORDER);
        sep.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 8));
        sep.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(sep);
        card.add(Box.createVerticalStrut(14));

        JLabel checklistHeader = new JLabel("EINRICHTUNG ABGESCHLOSSEN");
        checklistHeader.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f).deriveFont(Font.BOLD));
        checklistHeader.setForeground(DesignTokens.TEXT_SECONDARY);
        checklistHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(checklistHeader);
        card.add(Box.createVerticalStrut(8));

        // The order is fixed: [0] API key, [1] widget origins, [2] open production day. It matches
        // the array built in evaluateSetupWizardCompletionChecks.
        boolean[] checks = evaluateSetupWizardCompletionChecks();
        card.add(buildSetupWizardCompletionCheckRow("API-Key konfiguriert", checks[0]));
        card.add(Box.createVerticalStrut(8));
        card.add(buildSetupWizardCompletionCheckRow("Widget-Origin hinterlegt", checks[1]));
        card.add(Box.createVerticalStrut(8));
        card.add(buildSetupWizardCompletionCheckRow("Mindestens ein Produktionstag angelegt", checks[2]));
        card.add(Box.createVerticalStrut(12));

        // A Swing component has only one parent, so adding the shared status label here removes it
        // from where an earlier step placed it. A single space instead of an empty text keeps the
        // label from collapsing to zero height.
        if (setupStatusLabel != null) {
            setupStatusLabel.setText(" ");
            setupStatusLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
            setupStatusLabel.setForeground(DesignTokens.TEXT_SECONDARY);
            setupStatusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(setupStatusLabel);
        }

        outer.add(card, ogbc);
        // NORTH keeps the step at its natural height at the top of the content panel.
        setupContentPanel.add(outer, BorderLayout.NORTH);
    }

    /**
     * Returns three flags in fixed order: API key verified, at least one widget origin, and at
     * least one OPEN production day today or later. With an empty key no service call is made and
     * the last two stay false. A null result from the service counts as not fulfilled.
     */
    private boolean[] evaluateSetupWizardCompletionChecks() {
        String apiKey = getSetupWizardApiKey();
        boolean apiOk = !apiKey.isEmpty() && AdminApiConfig.isAdminApiKeyVerified();
        boolean originsOk = false;
        boolean openDayOk = false;
        if (!apiKey.isEmpty()) {
            List<Map<String, Object>> origins = adminApiService.getWidgetOrigins(apiKey);
            originsOk = origins != null && !origins.isEmpty();
            // Breiter Datumsbereich, damit alle Produktionstage erfasst werden
            List<Map<String, Object>> caps = adminApiService.getCapacities(apiKey, "1900-01-01", null);
            LocalDate today = LocalDate.now();
            if (caps != null) {
                for (Map<String, Object> c : caps) {
                    String dayStr = (String) c.get("dayDate");
                    // A missing status becomes empty and therefore never passes the OPEN check
                    // below.
                    String st = c.get("status") != null ? String.valueOf(c.get("status")) : "";
                    if (dayStr == null || isOnlineCapacityStatusDeleted(st)) {
                        continue;
                    }
                    // Only OPEN entries count, compared case-insensitively.
                    if (!"OPEN".equalsIgnoreCase(st)) {
                        continue;
                    }
                    try {
                        // Dates must be ISO yyyy-MM-dd. An unparsable entry is skipped rather than
                        // ending the scan.
                        LocalDate d = LocalDate.parse(dayStr, DateTimeFormatter.ISO_LOCAL_DATE);
                        // Today itself counts, since only dates strictly before today are
                        // rejected.
                        if (!d.isBefore(today)) {
                            openDayOk = true;
                            break;
                        }
                    } catch (Exception ignored) {
                        // Ungueltiges Datum
                    }
                }
            }
        }
        return new boolean[] { apiOk, originsOk, openDayOk };
    }

    /** Zeile mit kleinem Haken (gruen wenn erledigt, sonst grau) und Text fuer die Abschluss-Checkliste. */
    private JPanel buildSetupWizardCompletionCheckRow(String labelText, boolean done) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        Color stroke = done ? WIZARD_BADGE_OPEN_FG : DesignTokens.TEXT_DISABLED;
        // The label draws the check mark itself at a fixed 15x15. The stroke colour is captured
        // from the enclosing method.
        JLabel icon = new JLabel() {
            @Override
            public java.awt.Dimension getPreferredSize() {
                return new java.awt.Dimension(15, 15);
            }

            @Override
            protected void paintComponent(Graphics g) {
                // Drawing on a copy keeps the antialiasing hint and the 2 px stroke from leaking
                // into the shared Graphics. dispose releases only the copy.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(stroke);
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                int w = getWidth();
                int h = getHeight();
                int pad = 3;
                // For 15x15 with pad 3, the mark runs from (3,7) down to (6,12) and up to (12,3).
                g2.drawLine(pad, h / 2, w / 2 - 1, h - pad);
                g2.drawLine(w / 2 - 1, h - pad, w - pad, pad);
                g2.dispose();
            }
        };
        JLabel text = new JLabel(labelText);
        text.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        text.setForeground(Config.getAppTextColor());
        row.add(icon);
        row.add(text);
        return row;
    }

    /**
     * Advances the wizard (steps 0 to 3) only once the current step's precondition holds. Step 0
     * advances synchronously, steps 1 and 2 query the service in a deferred task and advance from
     * there, and step 3 only shows the completion message.
     */
    private void nextSetupStep() {
        // Wizard nicht verlassen, bevor der API-Key getestet wurde (Schritt 1)
        if (currentSetupStep == 0) {
            if (!apiKeyTested) {
                setupStatusLabel.setText("Bitte testen Sie zuerst die Verbindung mit dem API-Key");
                setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
                applySetupPingRowStyle(3);
                return;
            }
            // Zusaetzliche Pruefung: Key darf nicht leer sein
            String apiKey = setupApiKeyField != null ? setupApiKeyField.getText().trim() : "";
            if (apiKey.isEmpty()) {
                setupStatusLabel.setText("Bitte geben Sie einen API-Key ein und testen Sie die Verbindung");
                setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
                applySetupPingRowStyle(3);
                return;
            }
        } else if (currentSetupStep == 1) {
            // Schritt 2: mindestens ein Widget-Origin muss hinterlegt sein
            String apiKey = setupApiKeyField != null ? setupApiKeyField.getText().trim()
                    : apiKeyField != null ? apiKeyField.getText().trim() : "";
            // The key comes from the wizard field, otherwise from apiKeyField. An empty key stops
            // here before any service call.
            if (apiKey.isEmpty()) {
                setupStatusLabel.setText("Bitte geben Sie zuerst einen API-Key ein (Schritt 1)");
                setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
                return;
            }
            // invokeLater only defers the check until the current event has been handled. The
            // request still runs on the event dispatch thread.
            SwingUtilities.invokeLater(() -> {
                List<Map<String, Object>> origins = adminApiService.getWidgetOrigins(apiKey);
                if (origins == null || origins.isEmpty()) {
                    tabbedPane.setSelectedIndex(3);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Bitte fügen Sie mindestens einen Widget-Origin hinzu (Feld «Hinzufügen» oben oder Tab «Widget-Origins»), bevor Sie fortfahren.",
                            "Widget-Origin erforderlich", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // currentSetupStep is read when the deferred task runs, not when the button was
                // clicked.
                showSetupStep(currentSetupStep + 1);
            });
            return;
        } else if (currentSetupStep == 2) {
            String apiKey = getSetupWizardApiKey();
            if (apiKey.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Es ist kein API-Key verfügbar. Bitte kehren Sie zu Schritt 1 zurück.",
                        "API-Key fehlt", JOptionPane.WARNING_MESSAGE);
                return;
            }
            SwingUtilities.invokeLater(() -> {
                // This is the same rule as in evaluateSetupWizardCompletionChecks. If the two
                // loops drift apart, this step could let the wizard pass while the final checklist
                // marks the day as missing.
                List<Map<String, Object>> caps = adminApiService.getCapacities(apiKey, "1900-01-01", null);
                LocalDate today = LocalDate.now();
                boolean hasOpenFuture = false;
                if (caps != null) {
                    for (Map<String, Object> c : caps) {
                        String dayStr = (String) c.get("dayDate");
                        String st = c.get("status") != null ? String.valueOf(c.get("status")) : "";
                        if (dayStr == null || isOnlineCapacityStatusDeleted(st)) {
                            continue;
                        }
                        if (!"OPEN".equalsIgnoreCase(st)) {
                            continue;
                        }
                        try {
                            LocalDate d = LocalDate.parse(dayStr, DateTimeFormatter.ISO_LOCAL_DATE);
                            if (!d.isBefore(today)) {
                                hasOpenFuture = true;
                                break;
                            }
                        } catch (Exception ignored) {
                            // Ungueltiges Datum
                        }
                    }
                }
                if (!hasOpenFuture) {
                    tabbedPane.setSelectedIndex(1);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Bitte legen Sie mindestens einen zukünftigen Produktionstag mit Status «Offen» an (Formular oben oder Tab «Produktionstage»), bevor Sie fortfahren.",
                            "Produktionstag erforderlich",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                showSetupStep(3);
            });
            return;
        }
        // Step 0 arrives here after passing its checks. At step 3 there is no further step, so
        // only the completion message is shown.
        if (currentSetupStep < 3) {
            showSetupStep(currentSetupStep + 1);
        } else {
            setupStatusLabel.setText("Einrichtung abgeschlossen!");
            setupStatusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
        }
    }

    /**
     * Does nothing on the first step. Going back runs no checks.
     */
    private void previousSetupStep() {
        if (currentSetupStep > 0) {
            showSetupStep(currentSetupStep - 1);
        }
    }
}
