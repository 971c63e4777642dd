/*
 * Builds the design tab of the configuration editor, with a font choice and a UI scale that are
 * saved together by the tab's save action, and a customer logo that its own buttons store
 * immediately. build lays out the rows using one GridBagConstraints whose gridy moves down after
 * each row. It then registers the font and scale fields with the host, syncs the tab's dirty state
 * and registers speichereDesignFelder as the tab's save action. All three write paths call
 * Config.setValue, then Config.saveProperties, and update the UI or fire a config change only when
 * saving succeeds.
 */
package gui.panel.config;

import core.Config;
import core.DBPathHelper;
import core.SharedConfigManager;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.ConfigGUIUtils;
import util.LogManager;
import util.UIUtils;

/**
 * Design & Branding — Standard-Schriftart, UI-Skalierung, Kundenlogo (rsc/).
 */
public final class ConfigDesignPage {

    /**
     * Shared logger, used here only to record a failed copy of the logo file.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Editor host that receives the registered fields, the tab's save action and the save-success
     * feedback.
     */
    private final ConfigEditHost host;

    private ConfigDesignPage(ConfigEditHost host) {
        this.host = host;
    }

    /**
     * The instance is kept alive only by the button listeners and the save-action lambda created
     * in build.
     */
    public static JPanel create(ConfigEditHost host) {
        return new ConfigDesignPage(host).build();
    }

    /**
     * Column 0 holds labels and column 1 holds inputs, while the title and the hint span four
     * columns.
     */
    private JPanel build() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppConfigContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));

        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();

        JLabel sectionTitle = new JLabel("Design & Branding");
        sectionTitle.setFont(Config.getAppFontH3());
        sectionTitle.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        // The title row gets a 12 px bottom gap, and gridwidth and insets are reset right after,
        // so later rows neither inherit the four-column span nor this spacing.
        gbc.insets = new Insets(0, 0, 12, 0);
        panel.add(sectionTitle, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;

        // Standard-Schriftart
        String fontWert = Config.get("app.font", "Roboto");
        String[] fonts = { "Roboto", "Segoe UI", "Arial", "Bahnschrift", "Calibri", "Inter" };
        JComboBox<String> fontCombo = new JComboBox<>(fonts);
        boolean fontFound = false;
        // The stored value is normalized before matching, so a stored "Verdana" selects "Inter"
        // and " Arial " selects "Arial". The match is case-sensitive, so "arial" finds nothing and
        // falls through to the Roboto default below.
        String fontWertNorm = ConfigEditFormSupport.normalizeLegacyAppFontChoice(fontWert);
        for (String f : fonts) {
            if (f.equals(fontWertNorm)) {
                fontCombo.setSelectedItem(f);
                fontFound = true;
                break;
            }
        }
        // Any stored font outside the six listed choices is shown as Roboto, and it is saved as
        // Roboto if the tab is saved.
        if (!fontFound) {
            fontCombo.setSelectedItem("Roboto");
        }
        ConfigGUIUtils.applyConfigInputSize(fontCombo);
        gbc.gridx = 0;
        panel.add(ConfigGUIUtils.createConfigEntryLabel("Standard-Schriftart"), gbc);
        gbc.gridx = 1;
        panel.add(fontCombo, gbc);
        gbc.gridy++;

        // UI-Skalierung
        JTextField scaleField = new JTextField(Config.get("ui.scale", "auto"));
        // Holds the raw stored scale, defaulting to "auto". It is only checked when the tab is
        // saved.
        ConfigGUIUtils.applyConfigInputSize(scaleField);
        gbc.gridx = 0;
        panel.add(ConfigGUIUtils.createConfigEntryLabel("UI-Skalierung (auto = Werksstandard)"), gbc);
        gbc.gridx = 1;
        panel.add(scaleField, gbc);
        gbc.gridy++;

        // Kundenlogo (speichert direkt)
        String logoDisplayPath = Config.get("ui.logo.customer.originalPath", "");
        // Prefers the absolute path of the file that was originally chosen. It falls back to the
        // relative rsc path when no original path is stored or it is empty.
        if (logoDisplayPath == null || logoDisplayPath.isEmpty()) {
            logoDisplayPath = Config.get("ui.logo.customer.path", "");
        }
        // Read-only, so only the two logo buttons change its text.
        JTextField logoPathField = new JTextField(logoDisplayPath != null ? logoDisplayPath : "");
        logoPathField.setEditable(false);
        ConfigGUIUtils.applyConfigInputSize(logoPathField);
        gbc.gridx = 0;
        panel.add(ConfigGUIUtils.createConfigEntryLabel("Kundenlogo"), gbc);
        gbc.gridx = 1;
        panel.add(logoPathField, gbc);
        gbc.gridy++;

        JPanel logoBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        logoBtnPanel.setOpaque(false);
        JButton btnLogoAuswaehlen = UIUtils.createStandardAdminButton("Logo auswählen", 160);
        JButton btnLogoEntfernen = UIUtils.createStandardAdminButton("Logo entfernen", 140);
        JLabel logoStatus = new JLabel(" ");
        logoStatus.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));

        // The listeners capture the panel, the path field and the status label, so the handlers
        // update them directly without going through the host.
        btnLogoAuswaehlen.addActionListener(e -> waehleKundenlogoAus(panel, logoPathField, logoStatus));
        btnLogoEntfernen.addActionListener(e -> entferneKundenlogo(panel, logoPathField, logoStatus));

        logoBtnPanel.add(btnLogoAuswaehlen);
        logoBtnPanel.add(btnLogoEntfernen);
        gbc.gridx = 1;
        panel.add(logoBtnPanel, gbc);
        gbc.gridy++;

        JLabel logoHint = new JLabel("<html><i>Erscheint im PDF-Briefkopf und in der Client-Begrüssung. Wird sofort gespeichert.</i></html>");
        logoHint.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
        logoHint.setForeground(new Color(120, 120, 120));
        gbc.gridx = 0;
        // The hint spans all four columns from column 0. The status label on the next row starts
        // in column 1 and spans three columns, and gridwidth is then reset to 1.
        gbc.gridwidth = 4;
        panel.add(logoHint, gbc);
        gbc.gridy++;
        gbc.gridx = 1;
        gbc.gridwidth = 3;
        panel.add(logoStatus, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // Only font and scale are registered for dirty tracking under tab "design". The logo path
        // field is not registered, because its buttons save it directly.
        host.registerComboField("design.font", "design", fontCombo);
        host.registerTextField("design.ui.scale", "design", scaleField);
        // Runs after both registrations, so the design tab's dirty state is synced once its fields
        // are known.
        host.dirtyState().syncTabAfterUiSettled("design");
        host.registerTabSaveAction("design", () -> speichereDesignFelder(panel, fontCombo, scaleField));
        return ConfigGUIUtils.createConfigTabContentWrapper(panel);
    }

    /**
     * Copies the chosen image into "rsc" under the base path with the fixed name kdnlogo plus an
     * extension, replacing any existing file with that name. It then stores the relative path and
     * the original absolute path and saves. If the dialog is cancelled or the file does not exist,
     * it returns without any message.
     */
    private void waehleKundenlogoAus(JPanel panel, JTextField logoPathField, JLabel logoStatus) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Kundenlogo auswählen");
        fc.setFileFilter(new FileNameExtensionFilter("Bilder (PNG, JPG, GIF)", "png", "jpg", "jpeg", "gif", "bmp"));
        if (fc.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File src = fc.getSelectedFile();
        if (src == null || !src.exists()) {
            return;
        }
        // The extension is taken from the lowercased file name. For example, "Logo.JPEG" becomes
        // kdnlogo.jpg, and a name with none of the listed endings is stored as kdnlogo.png.
        String ext = ".png";
        String n = src.getName().toLowerCase();
        if (n.endsWith(".png")) ext = ".png";
        else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) ext = ".jpg";
        else if (n.endsWith(".gif")) ext = ".gif";
        else if (n.endsWith(".bmp")) ext = ".bmp";
        String targetName = "kdnlogo" + ext;
        Path rscDir = Paths.get(DBPathHelper.getBasePath(), "rsc");
        try {
            // Does nothing if the directory already exists.
            Files.createDirectories(rscDir);
            Path target = rscDir.resolve(targetName);
            Files.copy(src.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            String relPath = "rsc/" + targetName;
            String originalPath = src.getAbsolutePath();
            // Config is changed only after the copy succeeds, so an IOException from
            // createDirectories or copy leaves both keys as they were.
            Config.setValue("ui.logo.customer.path", relPath);
            Config.setValue("ui.logo.customer.originalPath", originalPath);
            // Only the relative path is passed to SharedConfigManager, while the original absolute
            // path stays in the local config.
            SharedConfigManager.syncFromLocalConfigChange("ui.logo.customer.path", relPath);
            // On failure, the copied file and the in-memory values stay in place, and only the
            // status label reports the error.
            if (Config.saveProperties()) {
                logoPathField.setText(originalPath);
                Config.fireConfigChanged(); // UI-Refresh nach Logo-Übernahme
                logoStatus.setText("Logo übernommen");
                logoStatus.setForeground(new Color(0, 128, 0));
                // false tells the host that no restart is required for the logo.
                host.showSaveSuccess(false);
            } else {
                logoStatus.setText("Fehler beim Speichern des Logos");
                logoStatus.setForeground(Color.RED);
            }
        } catch (IOException ex) {
            logger.logError("Logo nach rsc kopieren fehlgeschlagen", ex);
            logoStatus.setText("Fehler: " + ex.getMessage());
            logoStatus.setForeground(Color.RED);
        }
    }

    /**
     * Clears both logo keys and sends an empty path to shared config. The kdnlogo file in rsc is
     * left on disk.
     */
    private void entferneKundenlogo(JPanel panel, JTextField logoPathField, JLabel logoStatus) {
        Config.setValue("ui.logo.customer.path", "");
        Config.setValue("ui.logo.customer.originalPath", "");
        SharedConfigManager.syncFromLocalConfigChange("ui.logo.customer.path", "");
        if (Config.saveProperties()) {
            logoPathField.setText("");
            Config.fireConfigChanged(); // UI-Refresh nach Logo-Entfernen
            logoStatus.setText("Logo entfernt");
            logoStatus.setForeground(new Color(0, 128, 0));
            host.showSaveSuccess(false);
        } else {
            logoStatus.setText("Fehler beim Entfernen des Logos");
            logoStatus.setForeground(Color.RED);
        }
    }

    /**
     * Validates the scale and saves font and scale. It offers a restart only when either value
     * differs from what was stored before.
     */
    private void speichereDesignFelder(JPanel panel, JComboBox<String> fontCombo, JTextField scaleField) {
        String scaleValue = scaleField.getText().trim();
        // An empty entry becomes "auto" and is written back into the field, so the user sees the
        // value that is saved.
        if (scaleValue.isEmpty()) {
            scaleValue = "auto";
            scaleField.setText("auto");
        }
        // Accepts "auto" in any case, or digits with an optional dot followed by more digits. "1",
        // "1.25" and "0" pass, while "1,5", ".5", "1." and "-1" are rejected and the method stops
        // before anything is saved.
        if (!"auto".equalsIgnoreCase(scaleValue) && !scaleValue.matches("^([0-9]+(\\.[0-9]+)?)$")) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel), "UI-Skalierung: Bitte 'auto' (Werksstandard) oder eine Zahl wie 1.0, 1.25, 1.5 eingeben.", "Fehler", JOptionPane.ERROR_MESSAGE);
            scaleField.requestFocus();
            return;
        }

        String fontNeu = (String) fontCombo.getSelectedItem();
        // The previous font is normalized the same way as in build, so a stored "Tahoma" with
        // "Inter" selected does not count as a change.
        String fontVorher = ConfigEditFormSupport.normalizeLegacyAppFontChoice(Config.get("app.font", "Roboto"));
        String scaleVorher = Config.get("ui.scale", "auto");

        // The scale is compared as a string, ignoring case. For example, "auto" and "AUTO" count
        // as equal, while "1.0" and "1.00" count as a change.
        boolean neustartNoetig = !fontNeu.equals(fontVorher) || !scaleValue.equalsIgnoreCase(scaleVorher);

        // Any casing of auto is stored as lowercase "auto".
        if ("auto".equalsIgnoreCase(scaleValue)) {
            scaleValue = "auto";
        }

        Config.setValue("app.font", fontNeu);
        Config.setValue("ui.scale", scaleValue);

        // If saving fails, nothing is refreshed and no restart is offered, but the values set
        // above remain in memory.
        if (!Config.saveProperties()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel), "Fehler beim Speichern der Design-Einstellungen.", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Config.fireConfigChanged(); // UI direkt neu laden
        host.showSaveSuccess();

        // The restart question comes only after the save and the refresh have already happened.
        if (neustartNoetig) {
            int restart = JOptionPane.showConfirmDialog(
                    UIUtils.dialogParent(panel),
                    "Schriftart und/oder UI-Skalierung wurden geändert.\nDiese Änderungen werden erst nach einem Neustart wirksam.\n\nJetzt neu starten?",
                    "Neustart erforderlich",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (restart == JOptionPane.YES_OPTION) {
                ConfigEditFormSupport.restartApplication();
            }
        }
    }
}
