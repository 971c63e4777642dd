/*
 * Shows the privacy statement either as a read-only text view for clients or as an editor for
 * administrators. The client constructor fills a wrapped, non-editable text area from
 * loadDatenschutzContent. The admin constructors build an editor with preview, template-reset and
 * save actions, which appear either as the panel's own buttons with a back button or as
 * ConfigTabFooterActions handed to a host through getEmbeddedFooterActions. Edits set
 * adminEditorDirty through a document listener that is muted by suppressAdminDirtyEvents while the
 * code itself replaces the text. When a ConfigEditorDirtyState is supplied, the key
 * "datenschutz.text" is registered and synced after every load, save and reset.
 */
package gui.panel;

import core.AccessControl;
import core.AppBranding;
import core.Config;
import core.SharedConfigManager;
import core.UserPermission;

import gui.DesignTokens;
import gui.MainFrameAdmin;
import gui.MainFrameClient;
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
import java.awt.Point;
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
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import util.BasePanel;
import util.ConfigGUIUtils;
import util.UIUtils;

/**
 * Panel zum Anzeigen und Bearbeiten der Datenschutzerklärung.
 * Client: Anzeige wie AGB – Admin: Config-Tab mit stabiler Scrollfläche,
 * Aktionen per Button oder in {@link #getEmbeddedFooterActions()} fuer den Config-Footer.
 */
public class DatenschutzPanel extends BasePanel {

    /**
     * Fixed at construction; it decides which UI buildUi creates and which branch reloadContent
     * takes.
     */
    private final boolean adminLayout;
    /**
     * True puts the action buttons and a back button inside this panel; false skips both and
     * stores the actions in embeddedFooterActions instead.
     */
    private final boolean showZurueckZurKonfiguration;
    /**
     * Null in client mode; it is only read by the back button, which exists only in the admin
     * layout with showZurueckZurKonfiguration set.
     */
    private MainFrameAdmin adminFrame;

    /**
     * Created only by buildClientUi, so it stays null in the admin layout.
     */
    private JTextArea clientTextArea;

    private JTextArea adminEditor;
    private JLabel adminStatusLabel;
    private JLabel standardTemplateHinweis;
    private JLabel standardSpacer;
    /**
     * Set by the editor's document listener on any edit and cleared after a load, a successful
     * save or a reset; only confirmBackToConfig reads it.
     */
    private boolean adminEditorDirty;
    /**
     * While true, the document listener ignores events, so text replaced by the code does not
     * count as an unsaved user edit.
     */
    private boolean suppressAdminDirtyEvents;

    /**
     * Optional; null for clients and for the two shorter admin constructors, and every use checks
     * for null first.
     */
    private final ConfigEditorDirtyState dirtyState;
    /**
     * Stays null unless the admin layout is built with showZurueckZurKonfiguration false.
     */
    private ConfigTabFooterActions embeddedFooterActions;

    public DatenschutzPanel(MainFrameClient mainFrameClient) {
        super(false);
        this.adminLayout = false;
        this.showZurueckZurKonfiguration = false;
        this.adminFrame = null;
        this.dirtyState = null;
        buildUi();
    }

    /**
     * Passes true, so this panel shows its own buttons and back navigation and gets no dirty-state
     * tracker.
     */
    public DatenschutzPanel(MainFrameAdmin mainFrameAdmin) {
        this(mainFrameAdmin, true);
    }

    /**
     * Admin-Konfiguration; Aktionsleiste durch den Host (z. B. Config-Footer).
     */
    public DatenschutzPanel(MainFrameAdmin mainFrameAdmin, boolean showZurueckZurAdminKonfiguration) {
        this(mainFrameAdmin, showZurueckZurAdminKonfiguration, null);
    }

    /**
     * All fields are assigned before buildUi because the build steps read adminLayout,
     * showZurueckZurKonfiguration and dirtyState.
     */
    public DatenschutzPanel(MainFrameAdmin mainFrameAdmin, boolean showZurueckZurAdminKonfiguration,
                            ConfigEditorDirtyState dirtyState) {
        super(false);
        this.adminLayout = true;
        this.adminFrame = mainFrameAdmin;
        this.showZurueckZurKonfiguration = showZurueckZurAdminKonfiguration;
        this.dirtyState = dirtyState;
        buildUi();
    }

    /**
     * Reloads the legal texts from the database first, so the effective text reflects the shared
     * store rather than a value read earlier.
     */
    public static String loadDatenschutzContent() {
        SharedConfigManager.reloadLegalTextsFromDatabase();
        String content = Config.getEffectiveDatenschutzText();
        // Null or whitespace-only text is replaced by a message naming the tenant file path, so
        // callers always get non-empty text.
        if (content == null || content.trim().isEmpty()) {
            content = "Die Datenschutzerklärung konnte nicht geladen werden.\n\n"
                + "Tenant-Datei: " + Config.getDatenschutzFilePath() + "\n\n"
                + "Bitte legen Sie dort eine datenschutz.txt an oder nutzen Sie „Standard-Vorlage“ in der Konfiguration.";
        }
        return content;
    }

    /**
     * In the admin layout this goes through the muted reload so the dirty flag stays false;
     * otherwise it refreshes the client view and scrolls it back to the start.
     */
    public void reloadContent() {
        if (adminLayout && adminEditor != null) {
            reloadAdminEditorFromDisk();
        } else if (clientTextArea != null) {
            clientTextArea.setText(loadDatenschutzContent());
            clientTextArea.setCaretPosition(0);
        }
    }

    /**
     * Sets the mute flag before setText, because setText fires remove and insert events that would
     * otherwise mark the editor dirty; the finally block clears the flag even if loading throws.
     */
    private void reloadAdminEditorFromDisk() {
        suppressAdminDirtyEvents = true;
        try {
            adminEditor.setText(loadDatenschutzContent());
            adminEditor.setCaretPosition(0);
            adminEditorDirty = false;
            refreshStandardTemplateHinweise();
            if (dirtyState != null) {
                // Runs after the new text and the cleared flag are in place, so the tracker is
                // synced against the freshly loaded content.
                dirtyState.syncField("datenschutz.text");
            }
        } finally {
            suppressAdminDirtyEvents = false;
        }
    }

    /**
     * Returns early in the client layout, where the hint labels were never created.
     */
    private void refreshStandardTemplateHinweise() {
        if (standardTemplateHinweis == null) {
            return;
        }
        // The hint and spacer follow the template state both ways, but the status label is only
        // overwritten while the template is active; for example, after "Gespeichert" with the
        // template still active it changes to "Standard-Vorlage aktiv".
        boolean aktiv = Config.isStandardDatenschutzActive();
        standardTemplateHinweis.setVisible(aktiv);
        if (standardSpacer != null) {
            standardSpacer.setVisible(aktiv);
        }
        if (adminStatusLabel != null && aktiv) {
            adminStatusLabel.setText("Standard-Vorlage aktiv");
            adminStatusLabel.setForeground(Config.getAppTextColor());
        }
    }

    /**
     * Editing requires the CONFIG_ALLGEMEIN permission, a writable shared config and non-client
     * mode together; any one failing makes this false.
     */
    private static boolean canEditLegalTexts() {
        return AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN)
            && !SharedConfigManager.isReadOnly()
            && !Config.isClientMode();
    }

    /**
     * Checks run in order (editor present, permission, non-blank text, local save), and each
     * failure returns before the dirty flag is cleared, so unsaved edits still count as unsaved.
     */
    private void speichernDatenschutz() {
        if (adminEditor == null) {
            return;
        }
        if (!canEditLegalTexts()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Keine Berechtigung, die Datenschutzerklärung zu ändern.",
                "Datenschutzerklärung", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String text = adminEditor.getText();
        // Whitespace-only text is rejected like empty text, and nothing is written.
        if (text == null || text.trim().isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Der Text darf nicht leer sein.",
                "Datenschutzerklärung", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A failed local save shows both the status-label error and a dialog naming the file path,
        // and it skips publishing.
        if (!Config.saveDatenschutzText(text)) {
            ConfigGUIUtils.showConfigStatusError(adminStatusLabel, "Fehler beim Speichern");
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Speichern fehlgeschlagen. Prüfen Sie Schreibrechte und den Pfad:\n" + Config.getDatenschutzFilePath(),
                "Datenschutzerklärung", JOptionPane.ERROR_MESSAGE);
            return;
        }
        adminEditorDirty = false;
        if (dirtyState != null) {
            dirtyState.syncField("datenschutz.text");
        }
        // Publishing to the shared config happens only after the local save succeeded, with the
        // same text.
        Config.publishDatenschutzToSharedConfigAfterLocalSave(text);
        ConfigGUIUtils.showConfigStatusSuccess(adminStatusLabel, "Gespeichert");
        // Runs after the success message, so an active standard template replaces "Gespeichert"
        // with its own status text.
        refreshStandardTemplateHinweise();
        InfoBarPanel.refreshInfoBarForWindow(SwingUtilities.getWindowAncestor(this));
    }

    /**
     * Asks only when there are unsaved edits; any answer other than Yes, including closing the
     * dialog, keeps the user on this panel.
     */
    private void confirmBackToConfig(MainFrameAdmin mainFrameAdmin) {
        if (adminEditorDirty) {
            int opt = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Ungespeicherte Änderungen verwerfen und zurück zur Konfiguration?",
                "Datenschutzerklärung", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (opt != JOptionPane.YES_OPTION) {
                return;
            }
        }
        mainFrameAdmin.zeigeConfigPanel();
    }

    private void buildUi() {
        setLayout(new BorderLayout());
        if (adminLayout) {
            setBackground(Config.getAppConfigContentBgColor());
            buildAdminUi();
        } else {
            setBackground(Config.getAppContentBgColor());
            buildClientUi();
        }
    }

    /**
     * The client view loads its text once here; later updates come only through reloadContent.
     */
    private void buildClientUi() {
        JPanel headerPanel = UIUtils.createPanelTitlePanelWithSubtitle("Datenschutzerklärung",
            AppBranding.clientLegalSubtitle());
        add(headerPanel, BorderLayout.NORTH);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(Config.getAppContentBgColor());

        String text = loadDatenschutzContent();
        clientTextArea = new JTextArea(text);
        clientTextArea.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
        clientTextArea.setBackground(Config.getAppContentBgColor());
        clientTextArea.setForeground(Config.getAppTextColor());
        clientTextArea.setEditable(false);
        clientTextArea.setLineWrap(true);
        clientTextArea.setWrapStyleWord(true);
        clientTextArea.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        // Moves the caret to the start so the text area does not keep the caret at the end of the
        // freshly set text.
        clientTextArea.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(clientTextArea);
        scrollPane.setBorder(BorderFactory.createLineBorder(Config.getAppBorderColor(), 1));
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        // Queued on the event thread so the scroll position is reset after the pending layout work
        // instead of before it, which keeps the view at the top.
        SwingUtilities.invokeLater(() -> scrollPane.getViewport().setViewPosition(new Point(0, 0)));
        add(contentPanel, BorderLayout.CENTER);
    }

    private void buildAdminUi() {
        // Reloads the legal texts before the template checks below run, so the hints reflect the
        // current stored state.
        SharedConfigManager.reloadLegalTextsFromDatabase();

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Config.getAppConfigContentBgColor());
        wrapper.setBorder(BorderFactory.createEmptyBorder(12, 24, 24, 12));

        JPanel north = new JPanel(new GridBagLayout());
        north.setOpaque(false);
        north.setBackground(Config.getAppConfigContentBgColor());
        // Each section advances gbc.gridy by one, and full-width rows set gridwidth to 4 and then
        // reset it to 1 for the next row.
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        JLabel titleLabel = new JLabel("Datenschutzerklärung (DSG / DSGVO)");
        titleLabel.setFont(Config.getAppFontH3());
        titleLabel.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.insets = new Insets(0, 0, 12, 0);
        north.add(titleLabel, gbc);

        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;
        JComponent descLabel = ConfigGUIUtils.createConfigInfoBox(
            "<html><b>Hinweis:</b> Hier bearbeiten Sie die Datenschutzerklärung für Ihre Mosterei. "
                + "Der Text wird im Kundenbereich wie die AGB als Klartext angezeigt.</html>");
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.insets = new Insets(6, 12, 2, 12);
        north.add(descLabel, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        standardTemplateHinweis = new JLabel("<html><b>Hinweis:</b> Es ist noch die Standard-Vorlage aktiv. "
            + "Passen Sie den Text an Ihr Unternehmen an und speichern Sie.</html>");
        standardTemplateHinweis.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        standardTemplateHinweis.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
            BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        standardTemplateHinweis.setBackground(Config.getAppConfigContentBgColor());
        standardTemplateHinweis.setForeground(Config.getAppTextColor());
        standardTemplateHinweis.setOpaque(true);
        // The initial visibility matches the template state; refreshStandardTemplateHinweise
        // toggles it later.
        standardTemplateHinweis.setVisible(Config.isStandardDatenschutzActive());
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.insets = new Insets(2, 12, 6, 12);
        north.add(standardTemplateHinweis, gbc);
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // An empty label shown only together with the template hint, adding one extra grid row of
        // spacing below it.
        standardSpacer = new JLabel();
        standardSpacer.setVisible(Config.isStandardDatenschutzActive());
        north.add(standardSpacer, gbc);
        gbc.gridy++;

        JLabel textLabel = new JLabel("Datenschutz-Text:");
        textLabel.setFont(Config.getAppFontH5());
        textLabel.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        north.add(textLabel, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        adminEditor = new JTextArea();
        adminEditor.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        adminEditor.setLineWrap(true);
        adminEditor.setWrapStyleWord(true);
        adminEditor.setTabSize(4);
        adminEditor.setBackground(DesignTokens.BG_SURFACE);
        adminEditor.setForeground(Config.getAppTextColor());
        adminEditor.setOpaque(true);
        // Editability is decided once at build time; the save and reset actions check the
        // permission again when they run.
        adminEditor.setEditable(canEditLegalTexts());
        adminEditor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                markDirty();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                markDirty();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                markDirty();
            }

            // All three document event types go through this one check, so both typing and
            // deleting set the flag unless the mute flag is on.
            private void markDirty() {
                if (!suppressAdminDirtyEvents) {
                    adminEditorDirty = true;
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(adminEditor);
        scrollPane.setBorder(BorderFactory.createLineBorder(Config.getAppBorderColor()));
        scrollPane.getViewport().setBackground(DesignTokens.BG_SURFACE);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setWheelScrollingEnabled(true);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setMinimumSize(new Dimension(200, 160));
        scrollPane.setPreferredSize(new Dimension(560, 320));

        adminStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        // A fixed preferred and minimum size keeps the status label's width in the west slot
        // steady when messages of different length are shown.
        Dimension st = new Dimension(220, 36);
        adminStatusLabel.setPreferredSize(st);
        adminStatusLabel.setMinimumSize(st);
        if (Config.isStandardDatenschutzActive()) {
            adminStatusLabel.setText("Standard-Vorlage aktiv");
            adminStatusLabel.setForeground(Config.getAppTextColor());
        }

        // The initial load happens after the dirty listener is attached, which is why it goes
        // through the muted reload, and before the tracker below is registered.
        reloadAdminEditorFromDisk();
        if (dirtyState != null) {
            // Registers the field under the tab key with a getter that reads the live editor text;
            // the tracking listener is added after the initial load, so that load never reaches
            // it.
            dirtyState.register("datenschutz.text",
                "agbDatenschutz", adminEditor::getText);
            adminEditor.getDocument().addDocumentListener(
                dirtyState.trackDocument("datenschutz.text"));
            dirtyState.syncTabAfterUiSettled("agbDatenschutz");
        }

        // The preview uses the current editor text, including unsaved edits, not the stored text.
        Runnable previewAction = () -> showDatenschutzPreview(adminEditor.getText());
        // Checks the permission again, asks for confirmation, then loads the built-in template;
        // the editor is only changed after the template has been saved locally.
        Runnable resetAction = () -> {
            if (!canEditLegalTexts()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Keine Berechtigung, die Datenschutzerklärung zu ändern.",
                    "Datenschutzerklärung", JOptionPane.WARNING_MESSAGE);
                return;
            }
            int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Die Vorlage aus dem Lieferumfang laden und die Datei überschreiben?\n\n"
                    + "Aktuelle Inhalte in der Datei gehen verloren, sofern Sie nicht zuerst sichern.",
                "Standard-Vorlage", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            String def = Config.loadDefaultDatenschutzText();
            // A missing or blank template shows an error and writes nothing.
            if (def == null || def.trim().isEmpty()) {
                ConfigGUIUtils.showConfigStatusError(adminStatusLabel, "Vorlage nicht verfügbar");
                return;
            }
            // Publishing and the editor update happen only after the local save succeeded; the
            // editor text is replaced under the mute flag so the reset does not count as an
            // unsaved edit.
            if (Config.saveDatenschutzText(def)) {
                Config.publishDatenschutzToSharedConfigAfterLocalSave(def);
                suppressAdminDirtyEvents = true;
                try {
                    adminEditor.setText(def);
                    adminEditor.setCaretPosition(0);
                    adminEditorDirty = false;
                    if (dirtyState != null) {
                        dirtyState.syncField("datenschutz.text");
                    }
                } finally {
                    suppressAdminDirtyEvents = false;
                }
                ConfigGUIUtils.showConfigStatusSuccess(adminStatusLabel, "Standard-Vorlage gespeichert");
                // Runs after the success message, so with the template active the label ends up
                // showing "Standard-Vorlage aktiv".
                refreshStandardTemplateHinweise();
                InfoBarPanel.refreshInfoBarForWindow(SwingUtilities.getWindowAncestor(this));
            } else {
                ConfigGUIUtils.showConfigStatusError(adminStatusLabel, "Speichern fehlgeschlagen");
            }
        };
        Runnable saveAction = this::speichernDatenschutz;

        JComponent hintLabel = ConfigGUIUtils.createConfigInfoBox(
            "<html><b>Tipp:</b> Mit „Vorschau“ sehen Sie die Darstellung wie im Kundenbereich "
                + "(Schriftgrösse wie bei den AGB).</html>");

        JPanel south = new JPanel();
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        south.setOpaque(false);

        JPanel statusRow = new JPanel(new BorderLayout());
        statusRow.setOpaque(false);
        statusRow.add(adminStatusLabel, BorderLayout.WEST);

        if (showZurueckZurKonfiguration) {
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 24, 4));
            buttonPanel.setOpaque(false);
            JButton previewBtn = UIUtils.createStandardAdminButton("Vorschau", 150);
            previewBtn.setFocusPainted(false);
            previewBtn.addActionListener(e -> previewAction.run());
            JButton resetBtn = UIUtils.createStandardAdminButton("Standard-Vorlage", 150);
            resetBtn.setFocusPainted(false);
            resetBtn.addActionListener(e -> resetAction.run());
            JButton saveBtn = UIUtils.createStandardAdminButton("Speichern", 150);
            saveBtn.setFocusPainted(false);
            saveBtn.addActionListener(e -> saveAction.run());
            // Preview stays enabled without edit rights, while reset and save are disabled when
            // canEditLegalTexts is false.
            resetBtn.setEnabled(canEditLegalTexts());
            saveBtn.setEnabled(canEditLegalTexts());
            buttonPanel.add(previewBtn);
            buttonPanel.add(resetBtn);
            buttonPanel.add(saveBtn);

            statusRow.add(buttonPanel, BorderLayout.EAST);
        } else {
            // The same three actions and the permission flag are handed to the host footer instead
            // of being turned into buttons here.
            embeddedFooterActions = new ConfigTabFooterActions(
                "Vorschau", previewAction,
                "Standard-Vorlage", resetAction,
                "Speichern", saveAction,
                canEditLegalTexts());
        }
        south.add(statusRow);
        south.add(Box.createVerticalStrut(6));
        // Children of a vertical BoxLayout are positioned by their alignmentX, so the hint and the
        // back-button row both use left alignment to line up.
        hintLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        south.add(hintLabel);

        if (showZurueckZurKonfiguration) {
            JPanel bottomNav = new JPanel(new BorderLayout());
            bottomNav.setOpaque(false);
            bottomNav.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
            JButton btnZurueck = UIUtils.createStandardAdminButton("Zurück", 150);
            UIUtils.applyBackIcon(btnZurueck);
            btnZurueck.setFocusPainted(false);
            // Uses the frame stored by the constructor; this button exists only when
            // showZurueckZurKonfiguration is true.
            btnZurueck.addActionListener(e -> confirmBackToConfig(adminFrame));
            bottomNav.add(btnZurueck, BorderLayout.WEST);
            south.add(Box.createVerticalStrut(6));
            bottomNav.setAlignmentX(Component.LEFT_ALIGNMENT);
            south.add(bottomNav);
        }

        wrapper.add(north, BorderLayout.NORTH);
        // In CENTER the editor's scroll pane takes all the height left over after the north and
        // south sections get their preferred heights.
        wrapper.add(scrollPane, BorderLayout.CENTER);
        wrapper.add(south, BorderLayout.SOUTH);
        add(wrapper, BorderLayout.CENTER);
    }

    /**
     * Returns null unless the admin layout was built without its own buttons, so a host must check
     * for null.
     */
    ConfigTabFooterActions getEmbeddedFooterActions() {
        return embeddedFooterActions;
    }

    /**
     * Opens a modal dialog owned by the ancestor frame, or by no owner if the ancestor is not a
     * Frame; setVisible blocks until the dialog is closed.
     */
    private void showDatenschutzPreview(String plainText) {
        Window w = SwingUtilities.getWindowAncestor(this);
        JDialog dlg = new JDialog(w instanceof Frame ? (Frame) w : null,
            "Datenschutz – Vorschau (Kundenansicht)", true);
        dlg.setLayout(new BorderLayout());
        // Null text is shown as an empty area; the 16 pt plain font matches the client view, so
        // the preview looks like the customer display.
        JTextArea ta = new JTextArea(plainText != null ? plainText : "");
        ta.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
        ta.setBackground(Config.getAppContentBgColor());
        ta.setForeground(Config.getAppTextColor());
        ta.setEditable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setCaretPosition(0);
        JScrollPane sp = new JScrollPane(ta);
        sp.setBorder(BorderFactory.createLineBorder(Config.getAppBorderColor(), 1));
        dlg.add(sp, BorderLayout.CENTER);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.setOpaque(false);
        JButton ok = new JButton("Schliessen");
        UIUtils.applyCloseIcon(ok);
        ok.addActionListener(ev -> dlg.dispose());
        south.add(ok);
        dlg.add(south, BorderLayout.SOUTH);
        // The fixed 640 by 520 size is applied before centering, so setLocationRelativeTo centers
        // the final size over the ancestor window.
        dlg.setSize(640, 520);
        dlg.setLocationRelativeTo(w);
        dlg.setVisible(true);
    }
}
