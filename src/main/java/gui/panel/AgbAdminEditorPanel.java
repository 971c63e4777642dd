/*
 * Builds the admin editor for the terms-and-conditions (AGB) text: a title, notices, a wrapping
 * text area loaded with the effective text, a status line and a hint. It also builds three actions
 * (preview, restore template, save) that are not placed in the panel but returned for the caller's
 * footer. create() first reloads the legal texts from the database, then reads the text through
 * Config, and the save and reset lambdas write back through Config and publish to the shared
 * configuration. When a ConfigEditorDirtyState is passed, the text area is registered as field
 * "agb.text" in tab "agbDatenschutz" and synced after each successful write. The standard-AGB
 * notice, its spacer row and the status label are shared UI state that both save and reset toggle.
 */
package gui.panel;

import core.AccessControl;
import core.Config;
import core.SharedConfigManager;
import core.UserPermission;

import gui.DesignTokens;
import gui.component.InfoBarPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import util.ConfigGUIUtils;
import util.ThemeColorUtils;
import util.UIUtils;

/**
 * Editor für den AGB-Text.
 */
public final class AgbAdminEditorPanel {

    /**
     * Private constructor: the class only offers static factories.
     */
    private AgbAdminEditorPanel() {
    }

    /**
     * Panel plus Footer-Aktionen (Vorschau, Standard-Vorlage, Speichern).
     */
    public static final class Handle {
        /**
         * Root panel of the editor, the part the caller places inside its tab.
         */
        private final JPanel panel;
        /**
         * Preview, template and save actions built in create(); none of them is added to the
         * panel, so they only reach the user if the caller shows them in its own footer.
         */
        private final ConfigTabFooterActions footerActions;

        /**
         * Package-private, so only code in gui.panel creates handles.
         */
        Handle(JPanel panel, ConfigTabFooterActions footerActions) {
            this.panel = panel;
            this.footerActions = footerActions;
        }

        public JPanel getPanel() {
            return panel;
        }

        /**
         * Package-private as well: only a container in this package, such as one that swaps
         * footers per sub-tab, can fetch the actions.
         */
        ConfigTabFooterActions getFooterActions() {
            return footerActions;
        }
    }

    /**
     * Erstellt das AGB-Panel
     *
     * @return AGB-Panel
     */
    public static JPanel createPanel() {
        // Passing null skips dirty registration and the sync calls in the actions; getPanel() then
        // drops the footer actions, so this panel alone offers no save, preview or reset.
        return create(null).getPanel();
    }

    /**
     * Erstellt das AGB-Panel. Ist {@code dirtyState} gesetzt, wird der AGB-Text dort als
     * Feld "agb.text" im Tab "agbDatenschutz" registriert und beobachtet.
     */
    public static JPanel createPanel(ConfigEditorDirtyState dirtyState) {
        // Same as create(dirtyState) but discards the footer actions, leaving only the panel with
        // its tracked text area.
        return create(dirtyState).getPanel();
    }

    /**
     * Baut das AGB-Panel und liefert Panel + Footer-Aktionen.
     */
    public static Handle create(ConfigEditorDirtyState dirtyState) {
        // Rechtstexte vor dem Anzeigen aus der Datenbank neu laden
        SharedConfigManager.reloadLegalTextsFromDatabase();
        // The notices go NORTH, the editor CENTER so it takes any extra height, and status plus
        // hint SOUTH.
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Config.getAppConfigContentBgColor());
        root.setBorder(BorderFactory.createEmptyBorder(12, 24, 24, 12));

        JPanel north = new JPanel(new GridBagLayout());
        north.setOpaque(false);
        // One constraints object is reused for every row: gridy is advanced after each row so rows
        // stack in insertion order, and full-width rows set gridwidth 4 and reset it to 1
        // afterwards.
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Weight 1 lets every row stretch to the full panel width.
        gbc.weightx = 1.0;

        JLabel titleLabel = new JLabel("Allgemeine Geschäftsbedingungen (AGB)");
        titleLabel.setFont(Config.getAppFontH3());
        titleLabel.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        // Larger bottom gap under the title only; the insets are reset right after so later rows
        // get the 6/12 padding.
        gbc.insets = new Insets(0, 0, 12, 0);
        north.add(titleLabel, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;

        JComponent descLabel = ConfigGUIUtils.createConfigInfoBox(
            "<html><b>Hinweis:</b> Hier können Sie die individuellen AGB für Ihre Mosterei konfigurieren. Die AGB werden im Kundenbereich angezeigt.</html>"
        );
        gbc.gridx = 0; 
        gbc.gridwidth = 4;
        // The bottom inset of 2 pairs with the top inset of 2 on the next notice, so the two boxes
        // sit close together.
        gbc.insets = new Insets(6, 12, 2, 12);
        north.add(descLabel, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        JLabel standardHinweis = new JLabel(
            "<html><b>Hinweis:</b> Die Standard-AGB sind nicht rechtskräftig und dienen nur als Vorlage. " +
            "Für rechtskräftige AGB müssen Sie individuelle Geschäftsbedingungen erstellen.</html>"
        );
        standardHinweis.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        standardHinweis.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
            BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));
        standardHinweis.setBackground(Config.getAppConfigContentBgColor());
        standardHinweis.setForeground(Config.getAppTextColor());
        standardHinweis.setOpaque(true);
        // Shown only while the standard template is active; saving custom text hides it and
        // restoring the template shows it again.
        standardHinweis.setVisible(Config.isStandardAgbActive());
        gbc.gridx = 0; 
        gbc.gridwidth = 4;
        gbc.insets = new Insets(2, 12, 6, 12);
        north.add(standardHinweis, gbc);
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // Empty row whose visibility follows the notice; when visible it adds the row's 6+6 pixel
        // inset padding below the notice, when hidden GridBagLayout gives it no space.
        JLabel spacerLabel = new JLabel();
        spacerLabel.setVisible(Config.isStandardAgbActive());
        north.add(spacerLabel, gbc);
        gbc.gridy++;

        JLabel agbLabel = new JLabel("AGB-Text:");
        agbLabel.setFont(Config.getAppFontH5());
        agbLabel.setForeground(Config.getAppTextColor());
        gbc.gridx = 0; 
        gbc.gridwidth = 4;
        north.add(agbLabel, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        JTextArea agbTextArea = new JTextArea();
        agbTextArea.setFont(Config.getAppFont().deriveFont(java.awt.Font.PLAIN, 12f));
        agbTextArea.setLineWrap(true);
        agbTextArea.setWrapStyleWord(true);

        // The template is used only when no effective text exists (null); an empty string is kept
        // as it is.
        String currentAGB = Config.getEffectiveAgbText();
        if (currentAGB == null) {
            currentAGB = getDefaultAGBText();
        }
        agbTextArea.setText(currentAGB);

        // Editing needs all three: the general-config permission, a writable shared config and not
        // running in client mode. The result is a snapshot taken at build time; the save and reset
        // actions repeat the same test on each click instead of relying on it.
        boolean canEditLegal = AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN)
            && !SharedConfigManager.isReadOnly()
            && !Config.isClientMode();
        agbTextArea.setEditable(canEditLegal);
        if (dirtyState != null) {
            // A supplier is registered rather than a value, so the dirty state reads the live text
            // whenever it needs it.
            dirtyState.register("agb.text", "agbDatenschutz", agbTextArea::getText);
            // The listener is attached after setText above, so the initial load fires no change
            // event for this field.
            agbTextArea.getDocument().addDocumentListener(dirtyState.trackDocument("agb.text"));
            dirtyState.syncTabAfterUiSettled("agbDatenschutz");
        }

        JScrollPane scrollPane = new JScrollPane(agbTextArea);
        scrollPane.setBorder(BorderFactory.createLineBorder(Config.getAppBorderColor()));
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Horizontal scrolling is off because line wrap already fits the text to the viewport
        // width.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setWheelScrollingEnabled(true);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setMinimumSize(new Dimension(200, 160));
        // Preferred size drives the initial layout; the minimum keeps at least a few lines visible
        // when the window shrinks.
        scrollPane.setPreferredSize(new Dimension(560, 320));

        // Status-Label für Benutzerfeedback (wird im SOUTH belegt)
        JLabel statusLabel = ConfigGUIUtils.createConfigStatusLabel();
        // Fixed width and height keep the south area from shifting when messages of different
        // length are shown.
        Dimension agbStatusSize = new Dimension(220, 36);
        statusLabel.setPreferredSize(agbStatusSize);
        statusLabel.setMinimumSize(agbStatusSize);

        if (Config.isStandardAgbActive()) {
            statusLabel.setText("Standard-AGB aktiv");
            statusLabel.setForeground(Config.getAppTextColor());
        }

        // Save flow: permission check, empty check, local write, then publish, dirty sync and UI
        // update.
        Runnable saveAction = () -> {
            // Same rule as canEditLegal, evaluated at click time; on failure a warning is shown
            // and nothing is written.
            if (!(AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN)
                && !SharedConfigManager.isReadOnly()
                && !Config.isClientMode())) {
                JOptionPane.showMessageDialog(root, "Keine Berechtigung, die AGB zu ändern.", "AGB", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // The trimmed text is what gets stored, so a text of only spaces or newlines counts as
            // empty and is rejected, e.g. "  \n" trims to "".
            String newAGBText = agbTextArea.getText().trim();
            if (newAGBText.isEmpty()) {
                JOptionPane.showMessageDialog(root,
                    "Der AGB-Text darf nicht leer sein.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Publishing and the dirty sync run only after the local write returned true; saving
            // custom text also hides the standard notice and its spacer.
            if (Config.saveAGBText(newAGBText)) {
                Config.publishAgbToSharedConfigAfterLocalSave(newAGBText);
                if (dirtyState != null) {
                    dirtyState.syncField("agb.text");
                }
                ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "AGB erfolgreich gespeichert");
                standardHinweis.setVisible(false);
                spacerLabel.setVisible(false);
                InfoBarPanel.refreshInfoBarForWindow(SwingUtilities.getWindowAncestor(root));
            } else {
                // On failure the editor keeps the unsaved text, so the user can retry after fixing
                // the cause shown in the dialog.
                ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler beim Speichern - bitte prüfen Sie die Dateiberechtigungen");

                JOptionPane.showMessageDialog(root,
                    "Fehler beim Speichern der AGB.\n\n" +
                    "Mögliche Ursachen:\n" +
                    "- Keine Schreibrechte für das Verzeichnis\n" +
                    "- Datei ist von einem anderen Programm geöffnet\n" +
                    "- Unzureichender Speicherplatz\n\n" +
                    "Bitte prüfen Sie die Dateiberechtigungen und versuchen Sie es erneut.",
                    "Fehler beim Speichern", JOptionPane.ERROR_MESSAGE);
            }
        };

        // Restore flow: same permission check, a Yes/No confirmation, then the template from the
        // database replaces the stored text.
        Runnable resetAction = () -> {
            if (!(AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN)
                && !SharedConfigManager.isReadOnly()
                && !Config.isClientMode())) {
                JOptionPane.showMessageDialog(root, "Keine Berechtigung, die AGB zu ändern.", "AGB", JOptionPane.WARNING_MESSAGE);
                return;
            }

            int confirm = JOptionPane.showConfirmDialog(root,
                "Möchten Sie die Standard-AGB wiederherstellen?\n\n" +
                "Dies überschreibt die aktuelle AGB-Datei mit den Standard-AGB.",
                "Standard-AGB wiederherstellen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

            // Only an explicit Yes proceeds; No or closing the dialog leaves everything unchanged.
            if (confirm == JOptionPane.YES_OPTION) {
                // Standard-AGB immer aus der Datenbank laden
                String defaultAGB = Config.loadDefaultAGBFromDatabase();
                // A null template aborts before anything is written, because the && short-circuits
                // before saveAGBText. On success the editor is set to the saved template before
                // the field is synced, so editor and stored text match.
                if (defaultAGB != null && Config.saveAGBText(defaultAGB)) {
                    Config.publishAgbToSharedConfigAfterLocalSave(defaultAGB);
                    agbTextArea.setText(defaultAGB);
                    if (dirtyState != null) {
                        dirtyState.syncField("agb.text");
                    }
                    InfoBarPanel.refreshInfoBarForWindow(SwingUtilities.getWindowAncestor(root));
                    // Plain text colour, not a success style, matching the initial "Standard-AGB
                    // aktiv" state set when the panel is built.
                    statusLabel.setText("Standard-AGB aktiv");
                    statusLabel.setForeground(Config.getAppTextColor());
                    standardHinweis.setVisible(true);
                    spacerLabel.setVisible(true);
                } else {
                    ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler beim Wiederherstellen der Standard-AGB");
                }
            }
        };

        // Previews the current editor content, unsaved edits included, not the stored text.
        Runnable previewAction = () -> showAGBPreview(root, agbTextArea.getText());

        JComponent hintLabel = ConfigGUIUtils.createConfigInfoBox(
            "<html><b>Tipp:</b> Verwenden Sie die Vorschau-Funktion, " +
            "um zu sehen, wie die AGB im Kundenbereich angezeigt werden.</html>"
        );

        // Bereich unter der ScrollPane: Statuszeile und Hinweis
        JPanel south = new JPanel();
        // Vertical box so the status row sits above the hint, with a 6 pixel strut between them.
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        south.setOpaque(false);

        // WEST keeps the status label at its fixed preferred size at the left edge.
        JPanel statusRow = new JPanel(new BorderLayout());
        statusRow.setOpaque(false);
        statusRow.add(statusLabel, BorderLayout.WEST);

        south.add(statusRow);
        south.add(Box.createVerticalStrut(6));

        // Info/Hint darunter
        hintLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        south.add(hintLabel);

        root.add(north, BorderLayout.NORTH);
        root.add(scrollPane, BorderLayout.CENTER);
        root.add(south, BorderLayout.SOUTH);

        // Labels and actions come in pairs in this order: preview, template, save; canEditLegal is
        // passed as computed when the panel was built.
        ConfigTabFooterActions footerActions = new ConfigTabFooterActions(
            "Vorschau",
            previewAction,
            "Standard-Vorlage",
            resetAction,
            "Speichern",
            saveAction,
            canEditLegal
        );

        return new Handle(root, footerActions);
    }

    /**
     * Lädt die Standard-AGB aus der Datenbank, ersatzweise die lokal gespeicherten AGB.
     */
    private static String getDefaultAGBText() {
        // Fallback chain: template from the database, then the local file if it is not blank, then
        // a fixed message; the method never returns null.
        String defaultAGB = Config.loadDefaultAGBFromDatabase();
        if (defaultAGB != null) {
            return defaultAGB;
        }

        // Fallback: Wenn Datenbank nicht verfügbar ist, versuche lokale Datei zu laden
        String fileAGB = Config.loadAGBText();
        if (fileAGB != null && !fileAGB.trim().isEmpty()) {
            return fileAGB;
        }

        // Last resort: this message becomes the editor content, so the user sees why no text
        // loaded.
        return "AGB konnten nicht geladen werden. Bitte überprüfen Sie die Datenbankverbindung und die Kundendaten (CustomerID = 1).";
    }

    /**
     * Zeigt eine Vorschau der AGB in einem modalen Dialog
     */
    private static void showAGBPreview(java.awt.Component parentComponent, String agbText) {
        // Window-Hierarchie bis zum Frame hoch gehen
        Window window = SwingUtilities.getWindowAncestor(parentComponent);
        // JDialog takes a Frame owner here; if the ancestor is another window type or there is
        // none, the dialog is created without an owner.
        Frame frame = (window instanceof Frame) ? (Frame) window : null;

        // Modal: setVisible(true) at the end blocks the caller until the dialog is closed.
        JDialog previewDialog = new JDialog(frame, "AGB-Vorschau", true);
        previewDialog.setSize(800, 600);
        // Placed relative to the editor panel rather than to the owner frame.
        previewDialog.setLocationRelativeTo(parentComponent);

        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.setBackground(Config.getAppContentBgColor());
        previewPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Titel
        JLabel titleLabel = new JLabel("Allgemeine Geschäftsbedingungen");
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        previewPanel.add(titleLabel, BorderLayout.NORTH);

        // AGB-Text
        JTextArea agbTextArea = new JTextArea(agbText);
        agbTextArea.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
        agbTextArea.setBackground(Config.getAppContentBgColor());
        agbTextArea.setForeground(Config.getAppTextColor());
        agbTextArea.setEditable(false);
        agbTextArea.setLineWrap(true);
        agbTextArea.setWrapStyleWord(true);
        // Caret at 0 makes the scroll pane open at the top of long texts.
        agbTextArea.setCaretPosition(0); // Scrolle nach oben

        JScrollPane scrollPane = new JScrollPane(agbTextArea);
        scrollPane.setBorder(BorderFactory.createLineBorder(Config.getAppBorderColor(), 1));
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        previewPanel.add(scrollPane, BorderLayout.CENTER);

        // Schließen-Button
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Config.getAppContentBgColor());

        JButton closeButton = new JButton("Schliessen");
        UIUtils.applyCloseIcon(closeButton);
        closeButton.setPreferredSize(new Dimension(120, 35));
        closeButton.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        closeButton.setBackground(DesignTokens.COLOR_SPECIAL_ACTION);
        closeButton.setForeground(ThemeColorUtils.getTextColorOnBackground(DesignTokens.COLOR_SPECIAL_ACTION));
        closeButton.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        // dispose() closes the dialog, which also ends the blocking setVisible call.
        closeButton.addActionListener(e -> previewDialog.dispose());

        buttonPanel.add(closeButton);
        previewPanel.add(buttonPanel, BorderLayout.SOUTH);

        previewDialog.setContentPane(previewPanel);
        // Shown last, after the content pane is fully built, because for a modal dialog this call
        // does not return until it is closed.
        previewDialog.setVisible(true);
    }

}
