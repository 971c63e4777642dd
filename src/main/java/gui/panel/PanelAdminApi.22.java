package gui.panel;

import core.AdminApiConfig;
import core.Config;
import core.ConnectionManager;

import gui.DesignTokens;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import util.PasswordFieldWithToggle;
import util.SvgLoader;
import util.UIUtils;

/**
 * Admin panel for capacities, signups and widget origins. Each section picks its card from the API
 * key, internet state and last load error, not from a live API call.
 */
public class PanelAdminApi extends JPanel {

    private PasswordFieldWithToggle apiKeyField;
    private JTable widgetOriginsTable;
    private JTable localCapacityTable; // Table showing local capacities
    private JButton signupsViewModeButton; // Switches between list view and calendar view
    private JComboBox<String> signupsMonthFilterCombo;
    private JComboBox<String> signupsYearFilterCombo;
    private JPanel capacityEmptyPanel; // Container for empty content (with or without message)
    private JPanel widgetOriginsEmptyPanel; // Container for empty widget origins content (with or without message)
    private JLabel capacityNoConnectionLabel; // Label for no-connection messages
    private JLabel widgetOriginsNoConnectionLabel; // Label for no-connection messages
    private String lastCapacityError; // Letzter Fehler vom Kontingente-Laden ("NO_INTERNET", "API_ERROR", oder null)
    private String lastWidgetOriginsError; // Letzter Fehler vom Widget Origins-Laden ("NO_INTERNET", "API_ERROR", oder null)
    private JButton capacityAddButton;
    private JButton capacityEditButton;
    private JButton capacityRefreshButton;
    private JButton capacitySeriesAddButton;
    private JButton capacityViewModeButton;
    private JComboBox<String> capacityMonthFilterCombo;
    private JComboBox<String> capacityYearFilterCombo;
    private JPanel capacityViewSwitchCard;
    private CardLayout capacityViewSwitchLayout;
    /** Kalender-Ansicht der Kontingente */
    private CapacityCalendarPanel capacityCalendarPanel;
    /**
     * Starts in calendar view. In calendar view the capacity section never shows its empty card,
     * even with zero rows.
     */
    private boolean capacityCalendarMode = true;
    private JButton signupsRefreshButton;
    private JButton widgetOriginsRefreshButton;
    private JButton widgetOriginsEditButton;
    private JButton widgetOriginsDeleteButton;
    /** Eingabefeld in der Inline-Zeile des Widget-Managers. */
    private JTextField widgetOriginsNewOriginField;
    /** Button "Hinzufuegen" in der Inline-Zeile des Widget-Managers. */
    private JButton widgetOriginsAddSaveButton;
    /** Button "Abbrechen" in der Inline-Zeile des Widget-Managers. */
    private JButton widgetOriginsAddCancelButton;
    /**
     * Creates an empty Widget Origins panel shown when table is hidden.
     */
    private JPanel createEmptyWidgetOriginsPanel() {
        // A single cell with weight 1.0 in both directions keeps the content centered however
        // large the panel grows.
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(DesignTokens.BG_PAGE_ADMIN);
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setOpaque(false);
        contentPanel.setAlignmentX(0.5f);
        // Icon
        ImageIcon icon = loadDokumentierenIcon();
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setAlignmentX(0.5f);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            contentPanel.add(iconLabel);
            // The gap is added only together with the icon, so without an icon the message sits
            // alone.
            contentPanel.add(Box.createVerticalStrut(20));
        }
        // Empty message
        JLabel emptyLabel = new JLabel("<html><div style='text-align:center'><i>Keine Widget-Origins konfiguriert.</i></div></html>");
        emptyLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        emptyLabel.setForeground(Config.getAppTextColor());
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        emptyLabel.setAlignmentX(0.5f);
        contentPanel.add(emptyLabel);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        emptyPanel.add(contentPanel, gbc);
        return emptyPanel;
    }
    /**
     * Standard-Admin-Button; primaere Buttons sind breiter.
     */
    private JButton createAdminApiButton(String text, boolean primary) {
        // Primary buttons are 220 wide and the others 200.
        int width = primary ? 220 : 200;
        return UIUtils.createStandardAdminButton(text, width);
    }
    /**
     * API-Key aus dem UI-Feld bzw. aus AdminApiConfig lesen.
     */
    private String getCurrentApiKey() {
        // Field text is trimmed, so a key of only spaces counts as empty and falls back to the
        // stored key.
        String key = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (key.isEmpty()) {
            key = AdminApiConfig.getAdminApiKey();
        }
        // Never returns null, so callers can test isEmpty() directly.
        return key != null ? key : "";
    }
    /**
     * Aktualisiert den Verfügbarkeitszustand der Interaktions-Buttons.
     */
    private void updateInteractionButtons() {
        // Freischaltung nur bei gültigem API-Key (wurde einmal akzeptiert) – nicht bei reinem Feld-Inhalt.
        boolean enabled = AdminApiConfig.isAdminApiKeyVerified();
        if (capacityAddButton != null) {
            capacityAddButton.setEnabled(enabled);
        }
        if (capacityEditButton != null) {
            capacityEditButton.setEnabled(enabled);
        }
        if (capacitySeriesAddButton != null) {
            capacitySeriesAddButton.setEnabled(enabled);
        }
        if (capacityRefreshButton != null) {
            capacityRefreshButton.setEnabled(enabled);
        }
        // Ansichtswechsel sowie Jahres-/Monat-Filter bleiben immer aktiv.
        updateCapacityPastToggleState();
        // View switch and filters stay usable without a verified key. They only change the local
        // display.
        if (capacityViewModeButton != null) {
            capacityViewModeButton.setEnabled(true);
        }
        if (capacityYearFilterCombo != null) {
            capacityYearFilterCombo.setEnabled(true);
        }
        if (capacityMonthFilterCombo != null) {
            capacityMonthFilterCombo.setEnabled(true);
        }
        if (signupsRefreshButton != null) {
            signupsRefreshButton.setEnabled(enabled);
        }
        updateSignupPastToggleState();
        if (signupsViewModeButton != null) {
            signupsViewModeButton.setEnabled(true);
        }
        if (signupsYearFilterCombo != null) {
            signupsYearFilterCombo.setEnabled(true);
        }
        if (signupsMonthFilterCombo != null) {
            signupsMonthFilterCombo.setEnabled(true);
        }
        // Runs after the filter combos are enabled, so the year combos match the current month
        // selection.
        syncCapacityYearComboFromMonthSelection();
        syncSignupYearComboFromMonthSelection();
        if (widgetOriginsRefreshButton != null) {
            widgetOriginsRefreshButton.setEnabled(enabled);
        }
        if (widgetOriginsEditButton != null) {
            widgetOriginsEditButton.setEnabled(enabled);
        }
        if (widgetOriginsDeleteButton != null) {
            widgetOriginsDeleteButton.setEnabled(enabled);
        }
        // Inline-Formular in der Widget-Origins-Karte (Hinzufügen/Speichern/Abbrechen)
        if (widgetOriginsAddSaveButton != null) {
            widgetOriginsAddSaveButton.setEnabled(enabled);
        }
        if (widgetOriginsAddCancelButton != null) {
            widgetOriginsAddCancelButton.setEnabled(enabled);
        }
        if (widgetOriginsNewOriginField != null) {
            widgetOriginsNewOriginField.setEnabled(enabled);
        }
        // Ohne gültigen API-Key Inline-Formular zurücksetzen
        if (!enabled) {
            // A key that loses verification also clears any half-typed origin in the inline form.
            resetWidgetOriginForm();
        }
    }
    /**
     * Setzt den Text des No Connection Label entsprechend dem Problem.
     */
    private void setNoConnectionMessage(JLabel label, boolean noApiKey, boolean noInternet, boolean apiError) {
        // A null label means that section is not built yet. Nothing happens.
        if (label == null) {
            return;
        }
        // The flags are checked in this order, so noApiKey wins. If all three are false, the label
        // keeps its old text.
        if (noApiKey) {
            label.setText("<html><div style='text-align:center'>" + "Kein API-Schlüssel konfiguriert.<br>" + "Bitte konfigurieren Sie den API-Schlüssel in den Einstellungen (Cidaris Connect)." + "</div></html>");
        } else if (noInternet) {
            label.setText("<html><div style='text-align:center'>" + "Keine Internetverbindung.<br>" + "Bitte prüfen Sie Ihre Netzwerkverbindung." + "</div></html>");
        } else if (apiError) {
            label.setText("<html><div style='text-align:center'>" + "API-Fehler oder ungültiger API-Schlüssel.<br>" + "Bitte prüfen Sie die Cidaris Connect-Einstellungen." + "</div></html>");
        }
    }
    /**
     * Zeigt "No Connection" / "leer" / Tabelle - ohne API-Aufruf, abhängig von API-Key-Präsenz,
     * Internetverfügbarkeit und dem letzten Ladefehler.
     */
    private void updateWidgetOriginsTableVisibility() {
        // Does nothing until the empty panel has been added to a parent that uses CardLayout.
        if (widgetOriginsEmptyPanel == null || widgetOriginsTable == null) {
            return;
        }
        Container parent = widgetOriginsEmptyPanel.getParent();
        if (!(parent instanceof JPanel)) {
            return;
        }
        JPanel containerPanel = (JPanel) parent;
        LayoutManager layout = containerPanel.getLayout();
        if (!(layout instanceof CardLayout)) {
            return;
        }
        CardLayout cardLayout = (CardLayout) layout;
        String apiKey = getCurrentApiKey();
        boolean noApiKey = apiKey.isEmpty();
        // Ohne API-Key kein Netzwerktest
        boolean noInternet = !noApiKey && !ConnectionManager.isGeneralInternetAvailable();
        // The stored load error only counts when a key exists. With no key, the "no key" message
        // always wins.
        boolean apiError = !noApiKey && "API_ERROR".equals(lastWidgetOriginsError);
        boolean noInternetError = !noApiKey && "NO_INTERNET".equals(lastWidgetOriginsError);
        // Order matters: no key, then no internet (live check or last error), then API error, then
        // empty or table. The card names must match the names the parent was built with.
        if (noApiKey) {
            // (1) Kein API-Key -> Meldung "Kein API-Schlüssel konfiguriert"
            setNoConnectionMessage(widgetOriginsNoConnectionLabel, true, false, false);
            cardLayout.show(containerPanel, "noConnection");
            return;
        }
        if (noInternet || noInternetError) {
            // (2) Kein Internet -> Meldung "Keine Internetverbindung"
            setNoConnectionMessage(widgetOriginsNoConnectionLabel, false, true, false);
            cardLayout.show(containerPanel, "noConnection");
            return;
        }
        if (apiError) {
            // (3) API-Fehler -> Meldung "API-Fehler oder ungültiger API-Schlüssel"
            setNoConnectionMessage(widgetOriginsNoConnectionLabel, false, false, true);
            cardLayout.show(containerPanel, "noConnection");
            return;
        }
        // (4) Mit API-Key und Internet: Tabelle oder leere Meldung anzeigen
        boolean isEmpty = widgetOriginsTable.getRowCount() == 0;
        // Only reached with a key and no recorded error. The row count alone picks between the
        // empty message and the table.
        if (isEmpty) {
            cardLayout.show(containerPanel, "empty");
        } else {
            cardLayout.show(containerPanel, "table");
        }
    }
    /**
     * Creates an empty Anmeldungen panel shown when table is hidden.
     */
    private JPanel createEmptySignupsPanel() {
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(DesignTokens.BG_PAGE_ADMIN);
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setOpaque(false);
        contentPanel.setAlignmentX(0.5f);
        // Icon
        ImageIcon icon = loadDokumentierenIcon();
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setAlignmentX(0.5f);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            contentPanel.add(iconLabel);
            contentPanel.add(Box.createVerticalStrut(20));
        }
        // Empty message below the icon
        JLabel emptyLabel = new JLabel("Keine Anmeldungen vorhanden");
        emptyLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        emptyLabel.setForeground(Config.getAppTextColor());
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        emptyLabel.setAlignmentX(0.5f);
        contentPanel.add(emptyLabel);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        emptyPanel.add(contentPanel, gbc);
        return emptyPanel;
    }
    /**
     * Lädt das Icon "document.svg" aus dem SVG-Ordner.
     */
    private ImageIcon loadDokumentierenIcon() {
        // May return null. Both empty panels then leave out the icon and its gap.
        return SvgLoader.loadSvgIcon("/rsc/Icon/svg/document.svg", 64, 64);
    }
    // =========================
    //  UI Icon / Text Helpers
    // =========================
    /**
     * Lädt ein Kreuz-Icon (X) für die Schliessen-Schaltfläche.
     */
    private ImageIcon loadKreuzIcon() {
        // Sized 22x22 to fit inside the 28x28 close button.
        return SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 22, 22);
    }
    /**
     * Mehrzeilige Anzeige (z. B. Infotext): Textbereich mit Wortumbruch, vertikale Scrollleiste bei Bedarf.
     */
    private JScrollPane createServerDetailMultilineScroll(String text) {
        // Null and empty text both show "-", so the area never looks blank.
        String t = text != null ? text : "";
        if (t.isEmpty()) {
            t = "-";
        }
        JTextArea ta = new JTextArea(t);
        ta.setEditable(false);
        ta.setRows(5);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setFont(Config.getAppTextFont());
        ta.setBackground(Config.getAppContentBgColor());
        ta.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Sets the caret to the start so the scroll pane opens at the first line, not the end of
        // the text.
        ta.setCaretPosition(0);
        JScrollPane sp = new JScrollPane(ta);
        sp.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER));
        // With no horizontal scrolling, line wrap follows the visible width.
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        Dimension pref = sp.getPreferredSize();
        // Width is at least 200; height stays at the 5-row preferred height.
        sp.setPreferredSize(new Dimension(Math.max(200, pref.width), pref.height));
        sp.setMinimumSize(new Dimension(120, pref.height));
        // Maximum height equals preferred height, so a layout that honours maximum sizes cannot
        // stretch it vertically. Width may still grow.
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE, pref.height));
        return sp;
    }
    /**
     * Schliessen-Leiste oben rechts im Serverdetails-Panel; blendet das Panel aus und verkleinert es wieder.
     */
    private JPanel createServerDetailCloseBar(JPanel detailPanel) {
        JPanel closeBar = new JPanel(new BorderLayout());
        closeBar.setBackground(Config.getAppContentBgColor());
        closeBar.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 4));
        JButton closeButton = new JButton();
        ImageIcon kreuzIcon = loadKreuzIcon();
        if (kreuzIcon != null) {
            closeButton.setIcon(kreuzIcon);
        } else {
            // Without the icon, a plain multiplication-sign character acts as the close glyph.
            closeButton.setText("\u00d7");
            closeButton.setFont(closeButton.getFont().deriveFont(Font.PLAIN, 18f));
        }
        closeButton.setToolTipText("Schliessen");
        closeButton.setPreferredSize(new Dimension(28, 28));
        closeButton.setBackground(Config.getAppContentBgColor());
        closeButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        closeButton.setFocusPainted(false);
        closeButton.addActionListener(e -> {
            detailPanel.setVisible(false);
            // Hiding alone can leave reserved space in some layouts. A zero preferred size plus
            // revalidating the parent also shrinks the area.
            detailPanel.setPreferredSize(new Dimension(0, 0));
            if (detailPanel.getParent() != null) {
                detailPanel.getParent().revalidate();
            }
        });
        JPanel eastWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        eastWrap.setBackground(Config.getAppContentBgColor());
        eastWrap.add(closeButton);
        closeBar.add(eastWrap, BorderLayout.EAST);
        return closeBar;
    }
    /**
     * Updates visibility of capacity table based on connection and empty state.
     */
    private void updateCapacityTableVisibility() {
        if (capacityEmptyPanel == null || localCapacityTable == null) {
            return;
        }
        // Same guard as for widget origins. The empty panel must sit directly in a CardLayout
        // container.
        Container parent = capacityEmptyPanel.getParent();
        if (!(parent instanceof JPanel)) {
            return;
        }
        JPanel containerPanel = (JPanel) parent;
        LayoutManager layout = containerPanel.getLayout();
        if (!(layout instanceof CardLayout)) {
            return;
        }
        CardLayout cardLayout = (CardLayout) layout;
        String apiKey = getCurrentApiKey();
        boolean noApiKey = apiKey.isEmpty();
        // Ohne API-Key kein Netzwerktest; mit API-Key Internetstatus aus dem ConnectionManager
        boolean noInternet = !noApiKey && !ConnectionManager.isGeneralInternetAvailable();
        boolean apiError = !noApiKey && "API_ERROR".equals(lastCapacityError);
        boolean noInternetError = !noApiKey && "NO_INTERNET".equals(lastCapacityError);
        if (noApiKey) {
            // (1) Kein API-Key -> Meldung "Kein API-Schlüssel konfiguriert"
            setNoConnectionMessage(capacityNoConnectionLabel, true, false, false);
            // This container uses the card name "noConn", while the widget origins container uses
            // "noConnection". The two are not interchangeable.
            cardLayout.show(containerPanel, "noConn");
        } else if (noInternet || noInternetError) {
            // (2) Kein Internet -> Meldung "Keine Internetverbindung"
            setNoConnectionMessage(capacityNoConnectionLabel, false, true, false);
            cardLayout.show(containerPanel, "noConn");
        } else if (apiError) {
            // (3) API-Fehler → Meldung "API-Fehler oder ungültiger API-Schlüssel"
            setNoConnectionMessage(capacityNoConnectionLabel, false, false, true);
            cardLayout.show(containerPanel, "noConn");
        } else {
            // Mit API-Key und Internet: Tabelle oder leere Liste anzeigen
            boolean isEmpty = localCapacityTable.getRowCount() == 0;
            // In calendar mode the calendar shows even with no rows. The empty message is only for
            // the list view.
            if (isEmpty && !capacityCalendarMode) {
                // Leere Meldung nur in der Listenansicht
                cardLayout.show(containerPanel, "empty");
            } else {
                // Kalenderansicht oder gefüllte Liste -> Main-Card anzeigen, passende Unter-Card
                cardLayout.show(containerPanel, "main");
                // The inner view card is only switched once both the switch card and its layout
                // exist.
                if (capacityViewSwitchLayout != null && capacityViewSwitchCard != null) {
                    capacityViewSwitchLayout.show(capacityViewSwitchCard,
                            capacityCalendarMode ? "calendar" : "table");
                }
                // Nach Ansichtswechsel: Kalender neu auslegen und zeichnen
                if (capacityCalendarPanel != null) {
                    // The calendar may have been hidden behind another card, so it is laid out and
                    // repainted after being shown.
                    capacityCalendarPanel.revalidate();
                    capacityCalendarPanel.repaint();
                }
            }
        }
    }
    private void loadLocalCapacities() {
        // Not an initial load, and null for the second argument.
        loadLocalCapacities(false, null);
    }
    private void loadLocalCapacities(boolean isInitialLoad) {
        // Passes null for the second argument.
        loadLocalCapacities(isInitialLoad, null);
    }
}
