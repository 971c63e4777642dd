package gui.panel;

import java.awt.Color;
import javax.swing.JPanel;
import service.AdminApiService;
import util.PasswordFieldWithToggle;

public class PanelAdminApi extends JPanel {

    private static final Color JP_CONNECT_BLUE = PanelAdminApi.JP_API_BLUE;
    private static final Color JP_CONNECT_INFO_BG = PanelAdminApi.JP_API_INFO_BG;
    /** Blauer Rand für Info-Hinweisboxen. */
    private static final Color JP_CONNECT_INFO_BORDER = new Color(181, 212, 244);
    /** Grüner Badge-Hintergrund für Kapazitäts-Status "OPEN" (offen) im Setup-Wizard. */
    private static final Color WIZARD_BADGE_OPEN_BG = new Color(234, 243, 222);
    /** Grüne Badge-Schriftfarbe für Kapazitäts-Status "OPEN" (offen). */
    private static final Color WIZARD_BADGE_OPEN_FG = new Color(59, 109, 17);
    /** Hellblauer Badge-Hintergrund für Kapazitäts-Status "OWN_ONLY" (nur intern). */
    private static final Color WIZARD_BADGE_INTERN_BG = PanelAdminApi.JP_API_INFO_BG;
    /** Blaue Badge-Schriftfarbe für Kapazitäts-Status "OWN_ONLY" (nur intern). */
    private static final Color WIZARD_BADGE_INTERN_FG = new Color(12, 68, 124);
    private javax.swing.JPanel setupContentPanel;
    private PasswordFieldWithToggle apiKeyField;
    private final AdminApiService adminApiService;
    private javax.swing.JTextField setupWizardOriginUrlField;
    private javax.swing.JPanel setupWizardOriginsListInner;
    private javax.swing.JScrollPane setupWizardOriginsListScroll;
    private javax.swing.JPanel setupWizardCapacityListInner;
    private javax.swing.JScrollPane setupWizardCapacityListScroll;

    // ── Schritt 2: Widget-Origin ───────────────────────────────────────────


    private void showStep2_WidgetOrigin() {
        // The outer wrapper exists only to pin the card to the top-left. weighty 1.0 takes up the
        // spare height, and HORIZONTAL fill stretches only the width.
        javax.swing.JPanel outer = new javax.swing.JPanel(new java.awt.GridBagLayout());
        outer.setOpaque(false);
        java.awt.GridBagConstraints ogbc = new java.awt.GridBagConstraints();
        ogbc.gridx = 0; ogbc.gridy = 0;
        ogbc.weightx = 1.0; ogbc.weighty = 1.0;
        ogbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        ogbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        ogbc.insets = new java.awt.Insets(0, 0, 0, 0);
        javax.swing.JPanel card = new javax.swing.JPanel(new java.awt.GridBagLayout());
        card.setBackground(java.awt.Color.WHITE);
        card.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(gui.DesignTokens.COLOR_BORDER_STRONG, 1),
                javax.swing.BorderFactory.createEmptyBorder(20, 20, 20, 20)));
        card.setMaximumSize(new java.awt.Dimension(680, Integer.MAX_VALUE));
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new java.awt.Insets(0, 0, 14, 0);
        javax.swing.JLabel stepTitle = new javax.swing.JLabel("Schritt 2: Widget-Origin hinzufügen");
        // Derived at 14pt first, then made bold. The bold derive keeps that size.
        stepTitle.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 14f)
                .deriveFont(java.awt.Font.BOLD));
        stepTitle.setForeground(core.Config.getAppTextColor());
        card.add(stepTitle, gbc);
        gbc.gridy++;
        gbc.insets = new java.awt.Insets(0, 0, 16, 0);
        javax.swing.JPanel infoBox = new javax.swing.JPanel();
        infoBox.setLayout(new javax.swing.BoxLayout(infoBox, javax.swing.BoxLayout.Y_AXIS));
        infoBox.setBackground(JP_CONNECT_INFO_BG);
        infoBox.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(JP_CONNECT_INFO_BORDER, 1),
                javax.swing.BorderFactory.createEmptyBorder(12, 14, 12, 14)));
        javax.swing.JLabel infoIntro = new javax.swing.JLabel(
                "<html><body style='font-size:12px;color:#0C447C;line-height:1.7'>"
                + "Fügen Sie die Domain hinzu, von der aus das Widget aufgerufen werden soll. "
                + "Der Origin definiert, von welcher Website das Widget verwendet werden darf."
                + "</body></html>");
        infoBox.add(infoIntro);
        infoBox.add(javax.swing.Box.createVerticalStrut(8));
        javax.swing.JSeparator sep = new javax.swing.JSeparator(javax.swing.JSeparator.HORIZONTAL);
        sep.setForeground(JP_CONNECT_INFO_BORDER);
        sep.setBackground(JP_CONNECT_INFO_BORDER);
        infoBox.add(sep);
        infoBox.add(javax.swing.Box.createVerticalStrut(8));
        javax.swing.JLabel infoImportant = new javax.swing.JLabel(
                "<html><body style='font-size:12px;color:#0C447C'>"
                + "<b>Wichtig:</b> Es wird nur die Basis-URL angegeben (Schema und Domain, optional Port) — "
                + "<b>ohne Pfad</b> (kein <code>/seite</code> oder <code>/anmelden</code>)."
                + "</body></html>");
        infoBox.add(infoImportant);
        infoBox.add(javax.swing.Box.createVerticalStrut(4));
        javax.swing.JLabel infoExamples = new javax.swing.JLabel(
                "<html><body style='font-size:12px;color:#0C447C'>"
                + "<div style='display:flex;gap:8px;align-items:center;flex-wrap:wrap'>"
                + "<span>Beispiele:</span> "
                + "<code style='font-family:monospace;font-size:11px;background:rgba(0,0,0,0.06);padding:2px 6px;border-radius:2px'>https://firma.example</code> "
                + "<span>oder</span> "
                + "<code style='font-family:monospace;font-size:11px;background:rgba(0,0,0,0.06);padding:2px 6px;border-radius:2px'>https://www.kunde.example</code>"
                + "</div>"
                + "<p style='font-size:11px;color:#185FA5;margin-top:6px'>"
                + "Läuft das Widget auf einer Unterseite, z.&nbsp;B. "
                + "<code style='font-family:monospace;background:rgba(0,0,0,0.06);padding:1px 4px;border-radius:2px'>https://firma.example/anmelden</code>, "
                + "ist der Origin trotzdem "
                + "<code style='font-family:monospace;background:rgba(0,0,0,0.06);padding:1px 4px;border-radius:2px'>https://firma.example</code> (ohne Pfad)."
                + "</p>"
                + "</body></html>");
        infoBox.add(infoExamples);
        card.add(infoBox, gbc);
        gbc.gridy++;
        gbc.insets = new java.awt.Insets(0, 0, 10, 0);
        javax.swing.JPanel inputRow = new javax.swing.JPanel(new java.awt.BorderLayout(10, 0));
        inputRow.setOpaque(false);
        setupWizardOriginUrlField = new javax.swing.JTextField();
        setupWizardOriginUrlField.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 13));
        // A placeholder hint key. Look-and-feels that do not read it show an empty field.
        setupWizardOriginUrlField.putClientProperty(
                "JTextField.placeholderText", "https://ihre-domain.ch");
        javax.swing.JButton addOriginBtn = new javax.swing.JButton("Hinzufügen");
        addOriginBtn.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f));
        addOriginBtn.setBackground(JP_CONNECT_BLUE);
        addOriginBtn.setForeground(java.awt.Color.WHITE);
        addOriginBtn.setOpaque(true);
        addOriginBtn.setFocusPainted(false);
        addOriginBtn.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 16, 8, 16));
        addOriginBtn.addActionListener(e -> {
            // A missing field is treated as empty input, which the check below rejects.
            String entered = setupWizardOriginUrlField != null ? setupWizardOriginUrlField.getText().trim() : "";
            String raw = normalizeWidgetOriginUrlForApi(entered);
            // The check runs on the normalised value, not on the raw input. An empty field or any
            // scheme other than https is rejected before the API key is even read.
            if (raw.isEmpty() || !raw.startsWith("https://")) {
                javax.swing.JOptionPane.showMessageDialog(
                        util.UIUtils.dialogParent(this),
                        "Bitte eine gültige HTTPS-URL eingeben (beginnend mit https://, nur Domain ohne Pfad).",
                        "Ungültige Eingabe",
                        javax.swing.JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Writes the normalised form back only when it differs, so the user sees exactly what
            // gets submitted.
            if (setupWizardOriginUrlField != null && !entered.equals(raw)) {
                setupWizardOriginUrlField.setText(raw);
            }
            // A missing key stops the action before any request is made. The key comes from the
            // first wizard step.
            String apiKey = getSetupWizardApiKey();
            if (apiKey.isEmpty()) {
                javax.swing.JOptionPane.showMessageDialog(
                        util.UIUtils.dialogParent(this),
                        "Es ist kein API-Key verfügbar. Bitte kehren Sie zu Schritt 1 zurück.",
                        "API-Key fehlt",
                        javax.swing.JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Disabled until the request is finished so a second click cannot submit the same
            // origin twice. The finally block re-enables it on every path, including the early
            // return for an empty result and any exception.
            addOriginBtn.setEnabled(false);
            // Deferred to a later event on the dispatch thread, so every Swing call inside stays
            // on that thread.
            javax.swing.SwingUtilities.invokeLater(() -> {
                try {
                    java.util.Map<String, Object> res = adminApiService.addWidgetOrigin(raw, apiKey);
                    // Both null and an empty map count as failure. The wording of the message
                    // comes from the service.
                    if (res == null || res.isEmpty()) {
                        javax.swing.JOptionPane.showMessageDialog(
                                util.UIUtils.dialogParent(this),
                                adminApiService.getWidgetOriginAddFailureUserMessage(),
                                "Hinzufügen fehlgeschlagen",
                                javax.swing.JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Cleared only on success, so rejected input stays in the field for
                    // correction.
                    if (setupWizardOriginUrlField != null) {
                        setupWizardOriginUrlField.setText("");
                    }
                    // Refreshes the wizard list and the Widget-Origins tab list, so both show the
                    // new entry.
                    reloadSetupWizardOriginsRows();
                    loadWidgetOrigins(false);
                } finally {
                    addOriginBtn.setEnabled(true);
                }
            });
        });
        inputRow.add(setupWizardOriginUrlField, java.awt.BorderLayout.CENTER);
        inputRow.add(addOriginBtn, java.awt.BorderLayout.EAST);
        card.add(inputRow, gbc);
        gbc.gridy++;
        gbc.insets = new java.awt.Insets(0, 0, 10, 0);
        setupWizardOriginsListInner = new javax.swing.JPanel();
        setupWizardOriginsListInner.setLayout(
                new javax.swing.BoxLayout(setupWizardOriginsListInner, javax.swing.BoxLayout.Y_AXIS));
        setupWizardOriginsListInner.setOpaque(false);
        // The scroll height is adjusted to the list content after each reload.
        setupWizardOriginsListScroll = createSetupWizardEntryListScroll(setupWizardOriginsListInner);
        card.add(setupWizardOriginsListScroll, gbc);
        gbc.gridy++;
        gbc.insets = new java.awt.Insets(0, 0, 0, 0);
        javax.swing.JPanel linkWrap = new javax.swing.JPanel(new java.awt.FlowLayout(
                java.awt.FlowLayout.LEFT, 0, 0));
        linkWrap.setOpaque(false);
        linkWrap.add(createSetupWizardTabLinkButton(
                "Widget-Origin im Tab «Widget-Origins» verwalten",
                3));
        card.add(linkWrap, gbc);
        outer.add(card, ogbc);
        // Placed in NORTH so the card keeps its preferred height instead of filling the panel.
        setupContentPanel.add(outer, java.awt.BorderLayout.NORTH);
        // Deferred so the list is filled after the card has been added to setupContentPanel.
        javax.swing.SwingUtilities.invokeLater(this::reloadSetupWizardOriginsRows);
    }

    /**
     * Rebuilds the wizard's capacity list: non-deleted days from today onward, sorted by date, at
     * most 50 rows.
     */
    private void reloadSetupWizardCapacityRows() {
        if (setupWizardCapacityListInner == null) {
            return;
        }
        // Cleared first, so with no API key the list ends up empty but the scroll height is still
        // adjusted to match.
        setupWizardCapacityListInner.removeAll();
        String apiKey = getSetupWizardApiKey();
        if (apiKey.isEmpty()) {
            setupWizardCapacityListInner.revalidate();
            setupWizardCapacityListInner.repaint();
            adjustSetupWizardEntryListScrollHeight(
                    setupWizardCapacityListScroll, setupWizardCapacityListInner);
            return;
        }
        java.time.LocalDate today = java.time.LocalDate.now();
        String from = today.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
        java.util.List<java.util.Map<String, Object>> list =
                adminApiService.getCapacities(apiKey, from, null);
        if (list == null) {
            list = java.util.Collections.emptyList();
        }
        // ISO dates (yyyy-MM-dd) sort correctly as plain strings. A missing dayDate sorts as the
        // text "null" and is skipped further down.
        list.sort(java.util.Comparator.comparing(c -> String.valueOf(c.get("dayDate"))));
        boolean first = true;
        int shown = 0;
        int maxRows = 50;
        for (java.util.Map<String, Object> cap : list) {
            // Only rows actually added count towards the limit of 50. Skipped, deleted or past
            // entries do not use up slots.
            if (shown >= maxRows) {
                break;
            }
            String dayStr = (String) cap.get("dayDate");
            String st = cap.get("status") != null ? String.valueOf(cap.get("status")) : "";
            // Entries without a date and entries whose status counts as deleted are never shown.
            if (dayStr == null || isOnlineCapacityStatusDeleted(st)) {
                continue;
            }
            // Dates that fail to parse are skipped. Days before today are also dropped here, even
            // though the request already passed today as its start date.
            try {
                java.time.LocalDate d = java.time.LocalDate.parse(
                        dayStr, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
                if (d.isBefore(today)) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
            // A missing or non-numeric maxKg stays 0, which the row shows as a dash instead of "0
            // kg".
            double maxKg = 0;
            Object mx = cap.get("maxKg");
            if (mx instanceof Number) {
                maxKg = ((Number) mx).doubleValue();
            }
            double resKg = 0;
            Object rs = cap.get("reservedLocalKg");
            if (rs instanceof Number) {
                resKg = ((Number) rs).doubleValue();
            }
            // The gap goes between rows only, never above the first one.
            if (!first) {
                setupWizardCapacityListInner.add(javax.swing.Box.createVerticalStrut(6));
            }
            first = false;
            setupWizardCapacityListInner.add(
                    buildSetupWizardCapacityRowPanel(dayStr, maxKg, resKg, st));
            shown++;
        }
        setupWizardCapacityListInner.revalidate();
        setupWizardCapacityListInner.repaint();
        adjustSetupWizardEntryListScrollHeight(
                setupWizardCapacityListScroll, setupWizardCapacityListInner);
    }

    private javax.swing.JPanel buildSetupWizardCapacityRowPanel(String dayDateIso, double maxKg,
                                                             double reservedLocalKg, String statusEn) {
        javax.swing.JPanel row = new javax.swing.JPanel(new java.awt.BorderLayout(8, 0));
        row.setOpaque(true);
        row.setBackground(gui.DesignTokens.BG_TABLE_ALT);
        row.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(
                        gui.DesignTokens.COLOR_BORDER_STRONG, 1),
                javax.swing.BorderFactory.createEmptyBorder(9, 12, 9, 12)));
        // Keeps the ISO day on the row panel so the row can be matched to its date later.
        row.putClientProperty("jp.setupCapacity.dayDate", dayDateIso);
        javax.swing.JPanel left = new javax.swing.JPanel(
                new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0));
        left.setOpaque(false);
        javax.swing.ImageIcon calIc = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/calendar.svg", 13);
        javax.swing.JLabel calLbl = calIc != null ? new javax.swing.JLabel(calIc) : new javax.swing.JLabel();
        // Assumes an ISO date. The caller has already skipped rows whose date does not parse.
        java.time.LocalDate rowDay = java.time.LocalDate.parse(
                dayDateIso, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
        String dateDisplay = rowDay.format(
                java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")
                        .withLocale(java.util.Locale.GERMANY));
        javax.swing.JLabel dateLbl = new javax.swing.JLabel(dateDisplay);
        dateLbl.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f)
                .deriveFont(java.awt.Font.BOLD));
        dateLbl.setForeground(core.Config.getAppTextColor());
        // Up to one decimal, none when the value is whole. For example, 12.0 prints as 12, and
        // 12.25 rounds half-even to 12.2 before the Swiss separators apply.
        java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(
                java.util.Locale.forLanguageTag("de-CH"));
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(0);
        // A non-positive maximum shows a dash. The local reserved value is always printed, even
        // when it is 0.
        String maxLabel = maxKg > 0 ? nf.format(maxKg) + " kg" : "—";
        javax.swing.JLabel maxInfo = new javax.swing.JLabel("Max: " + maxLabel);
        maxInfo.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 12f));
        maxInfo.setForeground(gui.DesignTokens.TEXT_SECONDARY);
        javax.swing.JLabel resInfo = new javax.swing.JLabel("Lokal: " + nf.format(reservedLocalKg) + " kg");
        resInfo.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 12f));
        resInfo.setForeground(gui.DesignTokens.TEXT_SECONDARY);
        left.add(calLbl);
        left.add(dateLbl);
        left.add(maxInfo);
        left.add(resInfo);
        javax.swing.JPanel right = new javax.swing.JPanel(
                new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        String disp = getCapacityAvailabilityDisplayForRow(rowDay, statusEn);
        javax.swing.JLabel badge = new javax.swing.JLabel(disp);
        badge.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 11f)
                .deriveFont(java.awt.Font.BOLD));
        badge.setOpaque(true);
        badge.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 8, 2, 8));
        // A null status is coloured like OPEN. The badge text itself comes from
        // getCapacityAvailabilityDisplayForRow.
        String stUp = statusEn != null ? statusEn.toUpperCase(java.util.Locale.ROOT) : "OPEN";
        if ("OPEN".equals(stUp)) {
            badge.setBackground(WIZARD_BADGE_OPEN_BG);
            badge.setForeground(WIZARD_BADGE_OPEN_FG);
        } else if ("OWN_ONLY".equals(stUp)) {
            badge.setBackground(WIZARD_BADGE_INTERN_BG);
            badge.setForeground(WIZARD_BADGE_INTERN_FG);
        } else {
            badge.setBackground(gui.DesignTokens.BG_TABLE_ALT);
            badge.setForeground(gui.DesignTokens.TEXT_SECONDARY);
            // Unknown statuses get a 1px line border, so the inner padding drops from 8 to 7 to
            // keep the badge the same width as the OPEN and OWN_ONLY badges.
            badge.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createLineBorder(
                            gui.DesignTokens.COLOR_BORDER_STRONG, 1),
                    javax.swing.BorderFactory.createEmptyBorder(2, 7, 2, 7)));
        }
        // Removal needs an explicit Yes. Closing the dialog or answering No does nothing.
        javax.swing.JButton rm = createSetupWizardRemoveIconButton("Entfernen",
                e -> {
                    int choice = javax.swing.JOptionPane.showConfirmDialog(
                            util.UIUtils.dialogParent(this),
                            "Produktionstag wirklich entfernen?\n\n" + dateDisplay,
                            "Tag entfernen",
                            javax.swing.JOptionPane.YES_NO_OPTION,
                            javax.swing.JOptionPane.WARNING_MESSAGE);
                    if (choice != javax.swing.JOptionPane.YES_OPTION) {
                        return;
                    }
                    // Without a key the confirmed removal is dropped silently.
                    String apiKey = getSetupWizardApiKey();
                    if (apiKey.isEmpty()) {
                        return;
                    }
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        java.util.Map<String, Object> del = adminApiService.softDeleteCapacity(dayDateIso, apiKey);
                        // Any non-null result counts as success, even an empty map. This differs
                        // from the add path, which also rejects empty maps.
                        if (del != null) {
                            // Set before updateCapacities so the tab's key field holds the same
                            // key that was used for the delete.
                            if (apiKeyField != null) {
                                apiKeyField.setText(apiKey);
                            }
                            updateCapacities(true);
                            reloadSetupWizardCapacityRows();
                        } else {
                            javax.swing.JOptionPane.showMessageDialog(
                                    util.UIUtils.dialogParent(this),
                                    "Der Produktionstag konnte nicht entfernt werden. Bitte prüfen Sie die Verbindung.",
                                    "Fehler",
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                        }
                    });
                });
        right.add(badge);
        right.add(rm);
        row.add(left, java.awt.BorderLayout.CENTER);
        row.add(right, java.awt.BorderLayout.EAST);
        return row;
    }

}
