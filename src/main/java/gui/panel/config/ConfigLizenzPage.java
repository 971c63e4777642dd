/*
 * Builds the license settings page as a Swing panel. It reloads license modules from the database,
 * loads the license file for display (or falls back to the global demo license) and lays out
 * validity, licensee address and a two-column grid of module cards. A button copies a chosen
 * .licensekey file over the configured license path and restarts the application once the copied
 * license checks as valid. Active modules "03", "05" and, in developer mode only, "07" get
 * checkboxes; these are registered with the host, whose tab save action writes them back to
 * Config. All rows share one GridBagConstraints whose gridy advances per row.
 */
package gui.panel.config;

import core.Config;
import core.LicenseChecker;
import core.LizenzManager;
import core.SharedConfigManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import util.LicenseDialogUtils;
import util.UIUtils;

/**
 * Konfigurationsseite Lizenz.
 * <p>
 * Zeigt Gültigkeit, Lizenznehmer und aktivierte Module
 * ({@link LizenzManager#loadForDisplayOnly}) und erlaubt das Einlesen einer neuen Lizenzdatei.
 * Die Produktionskontierungs-Option wird nur im Entwicklermodus angezeigt.
 */
public final class ConfigLizenzPage {
    /**
     * Supplies the parent frame, dirty-state tracking and the field and save-action registration;
     * both the file button listener and the tab save lambda reach it through this field.
     */
    private final ConfigEditHost host;

    /**
     * Private so that pages are only built through create.
     */
    private ConfigLizenzPage(ConfigEditHost host) { this.host = host; }

    /**
     * Each call builds a fresh panel, so every call reloads modules from the database and
     * registers the checkboxes with the host again.
     */
    public static JPanel create(ConfigEditHost host) {
        return new ConfigLizenzPage(host).build();
    }

    private JPanel build() {
        // Lizenzmodule aus der Datenbank neu laden.
        SharedConfigManager.reloadLicenseModulesFromDatabase();
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppConfigContentBgColor());
        // Always 24; it is used both as the bottom border and as the height of the closing strut,
        // so the two stay equal.
        final int BP = Math.max(24, 24);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 24, BP, 0));
        GridBagConstraints gbc = new GridBagConstraints();
        // Default insets for ordinary rows; the title row overrides them and restores them
        // straight after.
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;

        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        JLabel sectionTitle = new JLabel("Lizenz");
        sectionTitle.setFont(Config.getAppFontH3());
        sectionTitle.setForeground(Config.getAppTextColor());
        // The title spans all four columns with no side insets and 12 px below; gridwidth and
        // insets are reset so later rows start from the defaults.
        gbc.gridwidth = 4;
        gbc.insets = new Insets(0, 0, 12, 0);
        panel.add(sectionTitle, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;

        // Lizenzmanager laden
        LizenzManager lizenz = LizenzManager.loadForDisplayOnly(Config.getLicensePath());
        // Ohne Lizenzdatei läuft der Demomodus: dessen Lizenz anzeigen, sonst wären die Modul-Schalter unerreichbar
        LizenzManager global = LicenseChecker.getGlobalLizenzManager();
        // The demo license is used only when no license file could be loaded for display; a loaded
        // file wins even while the global manager is in demo mode. If both are missing, lizenz
        // stays null and the short error view below is built.
        if (lizenz == null && global != null && global.isDemoModus()) {
            lizenz = global;
        }
        // Created before the branch so the error view and the full view place the same button; the
        // full view later relabels it and narrows it to 200 px.
        JButton btnNeueLizenz = UIUtils.createStandardAdminButton("Neue Lizenzdatei auswählen...", 260);
        btnNeueLizenz.setPreferredSize(new Dimension(260, 35));
        btnNeueLizenz.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileFilter() {
                public boolean accept(File f) {
                    // Matches the extension case-insensitively by lowercasing the name;
                    // directories pass so the user can browse into folders.
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".licensekey");
                }
                public String getDescription() { return "Lizenzdateien (*.licensekey)"; }
            });
            // Opens in the Desktop folder under the user's home when that folder exists, otherwise
            // in the chooser's default folder.
            File desktop = new File(System.getProperty("user.home"), "Desktop");
            if (desktop.isDirectory()) chooser.setCurrentDirectory(desktop);
            // The selection is read from getSelectedFile afterwards; a null selection ends the
            // handler before anything is written to the license path.
            chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel));
            File ausgewaehlt = chooser.getSelectedFile();
            if (ausgewaehlt == null) return;
            Path ziel = Paths.get(Config.getLicensePath());
            try {
                // The parent folder of the configured path is created if needed, then the chosen
                // file overwrites any existing license there.
                Files.createDirectories(ziel.getParent());
                Files.copy(ausgewaehlt.toPath(), ziel, StandardCopyOption.REPLACE_EXISTING);
                // The license is re-read from the configured path, so the check runs on the file
                // as copied rather than on the original selection.
                LizenzManager neueLizenz = new LizenzManager(Config.getLicensePath(), false);
                // Only a valid license is handed to the parent frame and followed by the restart;
                // when the check fails, the handler ends here and the copied file stays at the
                // license path.
                if (neueLizenz.istLizenzGueltig()) {
                    host.getParentFrame().setLizenz(neueLizenz);
                    LicenseDialogUtils.showInfo(
                            panel,
                            "Lizenz gespeichert",
                            "Lizenzdatei erfolgreich übernommen.\n\n"
                                    + "Das Programm wird jetzt neu gestartet, damit die neue Lizenz vollständig aktiv wird.");
                    // The restart comes after the info dialog call, so the whole application
                    // starts again on the new license file.
                    ConfigEditFormSupport.restartApplication();
                }
            } catch (IOException ex) {
                // Reports failures from creating the folder or copying the file, with the
                // exception message appended.
                LicenseDialogUtils.showError(panel, "Fehler", "Fehler beim Speichern der Lizenzdatei:\n" + ex.getMessage());
            }
        });
        // Without any license the page shows only this message and the button, then returns early,
        // so no module grid is built, no checkbox is registered and no save action exists for the
        // tab.
        if (lizenz == null) {
            JLabel fehlerLabel = new JLabel("Keine gültige Lizenz gefunden.");
            fehlerLabel.setFont(Config.getAppTextFont());
            fehlerLabel.setForeground(Config.getAppTextColor());
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            gbc.gridwidth = 4;
            panel.add(fehlerLabel, gbc);
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridy++;
            // Button am Ende einfügen
            panel.add(btnNeueLizenz, gbc);
            return panel;
        }

        // Gültigkeit mit konfigurierbarem Datumsformat
        DateTimeFormatter formatter;
        // The configured pattern may be malformed; ofPattern then throws IllegalArgumentException
        // and the day.month.four-digit-year pattern is used instead.
        try {
            formatter = DateTimeFormatter.ofPattern(Config.getDateLabelPattern());
        } catch (IllegalArgumentException e) {
            formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        }
        JLabel gueltigkeitLabel = new JLabel("Lizenz gültig bis: " + lizenz.getGueltigkeitFormatted(formatter));
        gueltigkeitLabel.setFont(Config.getAppTextFont());
        gueltigkeitLabel.setForeground(Config.getAppTextColor());
        // Full-width row pattern, repeated for each wide element: fill horizontally, weight 1 and
        // span four columns, then restore the single-cell defaults and advance gridy.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.gridwidth = 4;
        panel.add(gueltigkeitLabel, gbc);
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;

        // Lizenznehmer-Überschrift mit Button rechts
        JPanel lizenznehmerZeile = new JPanel(new BorderLayout(12, 0));
        lizenznehmerZeile.setOpaque(false);
        JLabel lizenznehmerTitle = new JLabel("Lizenznehmer:");
        lizenznehmerTitle.setFont(Config.getAppFontH5());
        lizenznehmerTitle.setForeground(Config.getAppTextColor());
        lizenznehmerZeile.add(lizenznehmerTitle, BorderLayout.WEST);
        
        // Button für neue Lizenz einlesen (rechts)
        btnNeueLizenz.setText("Neue Lizenz einlesen");
        btnNeueLizenz.setPreferredSize(new Dimension(200, 35));
        lizenznehmerZeile.add(btnNeueLizenz, BorderLayout.EAST);
        
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.gridwidth = 4;
        panel.add(lizenznehmerZeile, gbc);
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;

        String lizenznehmer = lizenz.getLizenznehmer();
        // A missing, blank or placeholder licensee name from the license is replaced by the
        // licensee stored in Config.
        if (lizenznehmer == null || lizenznehmer.trim().isEmpty() || "Unlizenzierte Version".equals(lizenznehmer)) {
            lizenznehmer = Config.getLicensee();
        }
        List<String> adresszeilen = lizenz.getAdresszeilen();
        String land = lizenz.getLand();
        // The country comes from the license; when it is null or blank, the config key is used,
        // with an empty string as default.
        if (land == null || land.trim().isEmpty()) land = Config.getValue("app.licensee.country", "");

        String addr1 = "", addr2 = "", addr3 = "", addr4 = "";
        // Takes at most four lines from the license and keeps each at its index, so a blank second
        // entry leaves addr2 empty while the third still lands in addr3. The config address keys
        // are read only when the list is null or empty; the two sources are never mixed.
        if (adresszeilen != null && !adresszeilen.isEmpty()) {
            for (int i = 0; i < adresszeilen.size() && i < 4; i++) {
                String s = adresszeilen.get(i);
                if (s != null && !s.trim().isEmpty()) {
                    if (i == 0) addr1 = s.trim();
                    else if (i == 1) addr2 = s.trim();
                    else if (i == 2) addr3 = s.trim();
                    else addr4 = s.trim();
                }
            }
        } else {
            addr1 = Config.getValue("app.licensee.address1", "");
            addr2 = Config.getValue("app.licensee.address2", "");
            addr3 = Config.getValue("app.licensee.address3", "");
            addr4 = Config.getValue("app.licensee.address4", "");
        }
        // Prefixes the third address line with the trimmed country and a dash, for example country
        // "DE" and line "12345 Ort" become "DE-12345 Ort"; nothing is prefixed when either part is
        // empty.
        if (addr3 != null && !addr3.isEmpty() && land != null && !land.isEmpty()) {
            addr3 = land.trim() + "-" + addr3;
        }

        JPanel lizenznehmerPanel = new JPanel(new BorderLayout());
        lizenznehmerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
                BorderFactory.createEmptyBorder(10, 15, 10, 15)));
        lizenznehmerPanel.setBackground(Config.getAppContentBgColor());
        JPanel innerAddr = new JPanel();
        innerAddr.setLayout(new BoxLayout(innerAddr, BoxLayout.Y_AXIS));
        innerAddr.setOpaque(false);
        // Shared 12 pt plain font for all address lines.
        java.awt.Font smallFont = Config.getAppFont().deriveFont(Font.PLAIN, 12f);

        // Even after the Config fallback the name may still be blank or the placeholder; in that
        // case the placeholder text is shown.
        String displayName = (lizenznehmer != null && !lizenznehmer.trim().isEmpty() && !"Unlizenzierte Version".equals(lizenznehmer))
                ? lizenznehmer : "Unlizenzierte Version";
        JLabel lizenznehmerLabel = new JLabel(displayName);
        lizenznehmerLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        lizenznehmerLabel.setForeground(Config.getAppTextColor());
        JPanel zeile1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        zeile1.setOpaque(false);
        zeile1.add(lizenznehmerLabel);
        innerAddr.add(zeile1);
        innerAddr.add(Box.createVerticalStrut(5));

        // Each non-empty address line gets its own label; empty slots are skipped without leaving
        // a gap, and a 2 px strut follows every line except the fourth.
        if (addr1 != null && !addr1.isEmpty()) {
            JLabel addr1Label = new JLabel(addr1);
            addr1Label.setFont(smallFont);
            addr1Label.setForeground(Config.getAppTextColor());
            addr1Label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            innerAddr.add(addr1Label);
            innerAddr.add(Box.createVerticalStrut(2));
        }
        if (addr2 != null && !addr2.isEmpty()) {
            JLabel addr2Label = new JLabel(addr2);
            addr2Label.setFont(smallFont);
            addr2Label.setForeground(Config.getAppTextColor());
            addr2Label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            innerAddr.add(addr2Label);
            innerAddr.add(Box.createVerticalStrut(2));
        }
        if (addr3 != null && !addr3.isEmpty()) {
            JLabel addr3Label = new JLabel(addr3);
            addr3Label.setFont(smallFont);
            addr3Label.setForeground(Config.getAppTextColor());
            addr3Label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            innerAddr.add(addr3Label);
            innerAddr.add(Box.createVerticalStrut(2));
        }
        if (addr4 != null && !addr4.isEmpty()) {
            JLabel addr4Label = new JLabel(addr4);
            addr4Label.setFont(smallFont);
            addr4Label.setForeground(Config.getAppTextColor());
            addr4Label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            innerAddr.add(addr4Label);
        }
        lizenznehmerPanel.add(innerAddr, BorderLayout.WEST);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.gridwidth = 4;
        panel.add(lizenznehmerPanel, gbc);
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;
        // A 12 px strut in its own grid row separates the licensee box from the module heading.
        panel.add(Box.createVerticalStrut(12), gbc);
        gbc.gridy++;

        JLabel moduleLabel = new JLabel("Aktivierte Module:");
        moduleLabel.setFont(Config.getAppFontH5());
        moduleLabel.setForeground(Config.getAppTextColor());
        panel.add(moduleLabel, gbc);
        gbc.gridy++;

        // Modul-Tabelle in zwei Spalten
        JPanel modulPanel = new JPanel(new GridBagLayout());
        modulPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
            BorderFactory.createEmptyBorder(10, 15, 10, 15)));
        modulPanel.setBackground(Config.getAppContentBgColor());

        // Alle Modulcodes vom LicenseChecker verwenden
        String[] alleModuleCodes = LicenseChecker.getAllModuleCodes();

        final int ROW_GAP = 18;
        // Always 24; each column takes half of it on its inner side, so the cards are 24 px apart.
        final int COL_GAP = Math.max(24, 16);
        GridBagConstraints modulGbc = new GridBagConstraints();
        modulGbc.anchor = GridBagConstraints.NORTHWEST;
        modulGbc.fill = GridBagConstraints.HORIZONTAL;
        modulGbc.weightx = 0.5;
        modulGbc.weighty = 0;
        // Each checkbox stays null unless its module is active (and, for "07", developer mode is
        // on); null later means the option is neither registered nor saved.
        JCheckBox cbProduktionskontierung = null;
        JCheckBox cbLabelPrintNutzen = null;
        JCheckBox cbErpTransferNutzen = null;
        
        for (int mi = 0; mi < alleModuleCodes.length; mi++) {
            String code = alleModuleCodes[mi];
            String name = LicenseChecker.getModuleName(code);
            String description = LicenseChecker.getModuleDescription(code);
            // Activity is checked against the displayed license, which may be the demo license
            // from the fallback above.
            boolean istAktiv = LicenseChecker.isModuleActive(lizenz, code);

            JPanel modulZeile = new JPanel(new BorderLayout(12, 0));
            modulZeile.setOpaque(false);
            JComponent statusDot = createLicenseModuleStatusDot(istAktiv);
            JPanel infoPanel = new JPanel();
            infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
            infoPanel.setOpaque(false);
            JLabel nameLabel = new JLabel(name);
            nameLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
            nameLabel.setForeground(Config.getAppTextColor());
            nameLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            infoPanel.add(nameLabel);
            if (description != null && !description.trim().isEmpty()) {
                JLabel descLabel = new JLabel(description);
                descLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
                // The description is greyed out for inactive modules, while the status label below
                // uses the success or error color.
                descLabel.setForeground(istAktiv ? Config.getAppTextColor() : Config.getAppLabelDisabledColor());
                descLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                infoPanel.add(Box.createVerticalStrut(2));
                infoPanel.add(descLabel);
            }
            JLabel statusLabel = new JLabel(istAktiv ? "Aktiviert" : "Nicht aktiviert");
            statusLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
            statusLabel.setForeground(istAktiv ? Config.getAppSuccessColor() : Config.getAppErrorColor());
            statusLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            infoPanel.add(Box.createVerticalStrut(2));
            infoPanel.add(statusLabel);

            // Sonderfall: Modul "Datenauswertung" - Produktionskontierung optional aktivierbar
            if ("07".equals(code) && istAktiv && Config.isDeveloperModeEnabled()) {
                // Checkbox für Produktionskontierung nur im Entwicklermodus anzeigen.
                cbProduktionskontierung = new JCheckBox("Produktionskontierung nutzen");
                cbProduktionskontierung.setFont(Config.getAppTextFont());
                cbProduktionskontierung.setOpaque(false);
                // The checkbox starts from the stored flag; the flag changes only through the tab
                // save action below.
                cbProduktionskontierung.setSelected(Config.isProduktionskontierungEnabled());
                cbProduktionskontierung.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                cbProduktionskontierung.setToolTipText(
                    "Aktiviert Tab \u201eProduktionskontierung\u201c in der Stammdatenverwaltung und die Konten-Auswahl in den Produktionsdialogen. Nur im Entwicklermodus sichtbar (Feature vorerst deaktiviert).");
                infoPanel.add(Box.createVerticalStrut(8));
                infoPanel.add(cbProduktionskontierung);
                JLabel kontierungHint = new JLabel("Nur bei aktivem Modul Datenauswertung und Entwicklermodus.");
                kontierungHint.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
                kontierungHint.setForeground(Config.getAppLabelDisabledColor());
                kontierungHint.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                infoPanel.add(Box.createVerticalStrut(2));
                infoPanel.add(kontierungHint);
            }

            // Sonderfall: Modul "ERPTransfer" - optionale Nutzung in der Oberfläche
            if ("03".equals(code) && istAktiv) {
                // Unlike "07", this option appears whenever module "03" is active, independent of
                // developer mode.
                cbErpTransferNutzen = new JCheckBox("ERPTransfer nutzen");
                cbErpTransferNutzen.setFont(Config.getAppTextFont());
                cbErpTransferNutzen.setOpaque(false);
                cbErpTransferNutzen.setSelected(Config.isErpTransferEnabled());
                cbErpTransferNutzen.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                cbErpTransferNutzen.setToolTipText(
                        "Aktiviert AgroOffice-Export, ERPTransfer-Modulpanel und Zuordnung in den Stammdaten. Standard: deaktiviert.");
                infoPanel.add(Box.createVerticalStrut(8));
                infoPanel.add(cbErpTransferNutzen);
                JLabel erpHint = new JLabel("Nur bei aktivem Modul ERPTransfer verfügbar.");
                erpHint.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 11f));
                erpHint.setForeground(Config.getAppLabelDisabledColor());
                erpHint.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                infoPanel.add(Box.createVerticalStrut(2));
                infoPanel.add(erpHint);
            }

            // Sonderfall: Modul "LabelPrint" - optionale Nutzung (Etikettendruck)
            if ("05".equals(code) && istAktiv) {
                // Shown whenever module "05" is active; its stored flag is likewise written back
                // only on save.
                cbLabelPrintNutzen = new JCheckBox("LabelPrint nutzen");
                cbLabelPrintNutzen.setFont(Config.getAppTextFont());
                cbLabelPrintNutzen.setOpaque(false);
                cbLabelPrintNutzen.setSelected(Config.isLabelPrintEnabled());
                cbLabelPrintNutzen.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                cbLabelPrintNutzen.setToolTipText(
                        "Aktiviert Etikettendruck, LabelPrint-Einrichtung und «Drucken & Beenden» in den Produktionsdialogen. Standard: deaktiviert.");
                infoPanel.add(Box.createVerticalStrut(8));
                infoPanel.add(cbLabelPrintNutzen);
                JLabel labelPrintHint = new JLabel("Nur bei aktivem Modul LabelPrint verfügbar.");
                labelPrintHint.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 11f));
                labelPrintHint.setForeground(Config.getAppLabelDisabledColor());
                labelPrintHint.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                infoPanel.add(Box.createVerticalStrut(2));
                infoPanel.add(labelPrintHint);
            }

            modulZeile.add(statusDot, BorderLayout.WEST);
            modulZeile.add(infoPanel, BorderLayout.CENTER);

            // Index mi maps to column mi % 2 and row mi / 2. With five codes the rows are 0, 0, 1,
            // 1, 2; the last row is (5 - 1) / 2 = 2, so only index 4 gets a bottom inset of 0 and
            // the others get 18.
            modulGbc.gridx = mi % 2;
            modulGbc.gridy = mi / 2;
            boolean isLastRow = (mi / 2) == ((alleModuleCodes.length - 1) / 2);
            int rowBottom = isLastRow ? 0 : ROW_GAP;
            // A left card gets COL_GAP / 2 = 12 px on its right and a right card 12 px on its
            // left, so the outer edges stay flush with the box padding.
            if (modulGbc.gridx == 0) {
                modulGbc.insets = new Insets(0, 0, rowBottom, COL_GAP / 2);
            } else {
                modulGbc.insets = new Insets(0, COL_GAP / 2, rowBottom, 0);
            }
            modulPanel.add(modulZeile, modulGbc);
        }

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.gridwidth = 4;
        panel.add(modulPanel, gbc);
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;

        // The host is involved only when at least one checkbox exists; otherwise this page
        // registers no save action for the "lizenz" tab.
        if (cbProduktionskontierung != null || cbLabelPrintNutzen != null || cbErpTransferNutzen != null) {
            // Final copies are needed for capture by the save lambda, because the original locals
            // were reassigned inside the loop.
            final JCheckBox kontierungCheckbox = cbProduktionskontierung;
            final JCheckBox labelPrintCheckbox = cbLabelPrintNutzen;
            final JCheckBox erpTransferCheckbox = cbErpTransferNutzen;
            if (kontierungCheckbox != null) {
                // Each option is registered under its own key in the "lizenz" tab so the host can
                // track its state.
                host.registerCheckboxField("lizenz.produktionskontierung", "lizenz", kontierungCheckbox);
            }
            if (labelPrintCheckbox != null) {
                host.registerCheckboxField("lizenz.labelprint", "lizenz", labelPrintCheckbox);
            }
            if (erpTransferCheckbox != null) {
                host.registerCheckboxField("lizenz.erptransfer", "lizenz", erpTransferCheckbox);
            }
            // Called only after all checkbox registrations above, for the same "lizenz" tab.
            host.dirtyState().syncTabAfterUiSettled("lizenz");
            // On save, only the flags whose checkboxes exist are written to Config; the others
            // keep their stored values. The success message follows the writes.
            host.registerTabSaveAction(
                    "lizenz",
                    () -> {
                        if (kontierungCheckbox != null) {
                            Config.setProduktionskontierungEnabled(kontierungCheckbox.isSelected());
                        }
                        if (labelPrintCheckbox != null) {
                            Config.setLabelPrintEnabled(labelPrintCheckbox.isSelected());
                        }
                        if (erpTransferCheckbox != null) {
                            Config.setErpTransferEnabled(erpTransferCheckbox.isSelected());
                        }
                        host.showSaveSuccess();
                    });
        }

        // Zusätzliche Hinweise
        if (lizenz.isDemoModus()) {
            // The demo notice shows the license's own status text, indented 12 px, under the
            // module grid.
            JLabel demoHinweis = new JLabel(lizenz.getLizenzStatusText());
            demoHinweis.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
            demoHinweis.setForeground(Config.getAppLabelDisabledColor());
            demoHinweis.setBorder(BorderFactory.createEmptyBorder(6, 12, 0, 0));
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            gbc.gridwidth = 4;
            panel.add(demoHinweis, gbc);
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridy++;
        }
        
        // Button wird bereits bei der Überschrift "Lizenznehmer" platziert

        gbc.gridy++;
        // gridy was advanced once more just before, leaving an empty row index that GridBagLayout
        // gives no height; this strut then pads the end of the page by BP.
        panel.add(Box.createVerticalStrut(BP), gbc);

        return panel;
    }

    /** Runder Statuspunkt in Erfolgs- bzw. Fehlerfarbe. */
    private static JComponent createLicenseModuleStatusDot(boolean active) {
        // Green or red by module state, using the same success and error colors as the status
        // label.
        final Color fill = active ? Config.getAppSuccessColor() : Config.getAppErrorColor();
        final int diameter = 12;
        // Preferred, minimum and maximum size are all fixed at 22 × 22, so the dot keeps its width
        // at the west side of a card.
        final int box = 22;
        JPanel dot = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(box, box);
            }

            @Override
            public Dimension getMinimumSize() {
                return new Dimension(box, box);
            }

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(box, box);
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Draws on a copy of the graphics so the antialiasing hint does not carry over to
                // other painting; the copy is disposed in finally even if drawing fails.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    int w = getWidth();
                    int h = getHeight();
                    // Centers the 12 px circle in whatever space the component gets: at 22 × 22, x
                    // = y = (22 - 12) / 2 = 5; when the card's BorderLayout stretches it to 60 px
                    // high, y = (60 - 12) / 2 = 24.
                    int x = (w - diameter) / 2;
                    int y = (h - diameter) / 2;
                    g2.setColor(fill);
                    g2.fillOval(x, y, diameter, diameter);
                } finally {
                    g2.dispose();
                }
            }
        };
        // Non-opaque, so the card background shows around the circle instead of a filled square.
        dot.setOpaque(false);
        return dot;
    }

}
