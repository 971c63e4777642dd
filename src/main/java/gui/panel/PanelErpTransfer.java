/*
 * Builds the ERPTransfer settings page, in which a sidebar nav switches a CardLayout of section
 * cards and a footer button validates and saves. When the license check fails, the constructor
 * shows a module-disabled message and returns before any section exists. Sections come from the
 * registry and are reordered by title. Only the first is built at once; the others get placeholder
 * cards that are swapped for real ones on first display. Every card switch writes all built
 * sections into ErpTransferConfig and then reloads the target section, so unsaved edits survive
 * switching until speichern validates them and calls ErpTransferConfig.save().
 */
package gui.panel;

import core.Config;
import core.ErpTransferConfig;
import core.LicenseChecker;
import core.SharedConfigManager;

import gui.DesignTokens;
import gui.component.SidebarNav;
import gui.panel.erptansfer.ErpTransferSettingsRegistry;
import gui.panel.erptansfer.ErpTransferSettingsSection;
import gui.panel.erptansfer.ErpTransferTestXmlSection;
import gui.panel.erptansfer.ErpTransferZusatzartikelSection;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import util.LogManager;
import util.ModuleDisabledPanelHelper;
import util.UIUtils;

/**
 * Page 03 — ERPTransfer: vertical nav + one card per section.
 */
public class PanelErpTransfer extends JPanel {

    private static final LogManager logger = LogManager.getInstance();

    /** Neutral content backdrop; section cards stay white. */
    private static final Color CONTENT_AREA_GRAY = new Color(245, 245, 245);

    /**
     * Sections in display order; a section's list index is also its key in cardWrappers, its slot
     * in sectionBuilt and its card name "sec-<index>".
     */
    private final List<ErpTransferSettingsSection> sections = new ArrayList<>();
    /**
     * Holds the component currently added for each card index, so ensureSectionBuilt can remove a
     * placeholder before adding the real card under the same name.
     */
    private final Map<Integer, JPanel> cardWrappers = new HashMap<>();
    /**
     * Marks sections whose content has been created; only these are applied to the config or
     * validated, because unbuilt sections have no UI values to read.
     */
    private final boolean[] sectionBuilt;
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);

    @SuppressWarnings("this-escape")
    public PanelErpTransfer() {
        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());

        // With the module inactive, the page shows only the disabled message and the sections list
        // stays empty, so every later loop over sections does nothing.
        if (!LicenseChecker.istErpTransferAktiv(null)) {
            ModuleDisabledPanelHelper.showModuleDisabledMessage(
                    this,
                    "03",
                    "rsc/Icon/svg/toggle-off.svg",
                    new String[]{
                            "AgroOffice XML-Export (AOFakImport)",
                            "Zuordnung Kunde / Gebinde",
                            "Status «verrechnet»"
                    },
                    null);
            // The final array must be assigned on every path; length zero matches the empty
            // sections list.
            sectionBuilt = new boolean[0];
            return;
        }

        // Must run before ensureSectionBuilt(0) below, which calls loadFromConfig on the first
        // section.
        ErpTransferConfig.load();

        sections.addAll(orderSections(ErpTransferSettingsRegistry.createAll()));
        sectionBuilt = new boolean[sections.size()];
        // Each Test-XML section receives a callback that writes every built section into the
        // config; when it runs is decided inside that section.
        Runnable applyAll = this::applyBuiltSectionsToConfig;
        for (ErpTransferSettingsSection s : sections) {
            if (s instanceof ErpTransferTestXmlSection testXml) {
                testXml.setApplyAllSettings(applyAll);
            }
        }

        cardPanel.setBackground(CONTENT_AREA_GRAY);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        SidebarNav navPanel = new SidebarNav("ERPTransfer");

        for (int i = 0; i < sections.size(); i++) {
            final int index = i;
            ErpTransferSettingsSection section = sections.get(i);
            // Index 0 is shown first, so it is built now, and ensureSectionBuilt adds its card
            // itself; every other index gets a placeholder so that its card name already exists
            // for CardLayout.show.
            if (i == 0) {
                ensureSectionBuilt(0);
            } else {
                // Other sections are built lazily on first display
                JPanel placeholder = new JPanel();
                placeholder.setBackground(Color.WHITE);
                // The placeholder is wrapped like a real card so the content area keeps the same
                // layout before the section is built.
                JPanel wrapped = ConfigEditorLayoutSupport.wrapPanelForCardLayout(placeholder, CONTENT_AREA_GRAY);
                cardPanel.add(wrapped, cardKey(index));
                cardWrappers.put(index, wrapped);
            }
            // The lambda captures the copied final index, so each tab opens its own card.
            navPanel.addTab(navLabel(section.getTitle()), () -> zeigeKarte(index));
        }

        JScrollPane mainScrollPane = ConfigEditorLayoutSupport.createCardEditorScrollPane(cardPanel, CONTENT_AREA_GRAY);

        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.add(navPanel, BorderLayout.WEST);
        body.add(mainScrollPane, BorderLayout.CENTER);
        body.add(buildFooter(), BorderLayout.SOUTH);

        add(buildModulHeader(), BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
        // Section 0 is already built, so this call applies it, shows it and reloads it from the
        // config.
        zeigeKarte(0);
        navPanel.selectFirst();
    }

    private JPanel buildModulHeader() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setOpaque(true);
        panel.setBorder(BorderFactory.createEmptyBorder(15, 20, 12, 20));

        JLabel titleLabel = new JLabel("ERPTransfer");
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());

        JLabel subtitleLabel = new JLabel("AgroOffice XML-Export und Stammdaten-Zuordnung");
        subtitleLabel.setFont(Config.getAppSubHeaderFont().deriveFont(Font.PLAIN, 14f));
        subtitleLabel.setForeground(Config.getAppTextColor());

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.setBackground(Config.getAppContentBgColor());
        titlePanel.setOpaque(true);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        subtitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        titlePanel.add(titleLabel);
        titlePanel.add(Box.createVerticalStrut(4));
        titlePanel.add(subtitleLabel);
        panel.add(titlePanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Out-of-range indices are ignored. Applying before building and loading keeps the edits of
     * the card being left; the target is then refilled from the config, which already holds those
     * edits.
     */
    private void zeigeKarte(int index) {
        if (index < 0 || index >= sections.size()) {
            return;
        }
        applyBuiltSectionsToConfig();
        ensureSectionBuilt(index);
        cardLayout.show(cardPanel, cardKey(index));
        sections.get(index).loadFromConfig();
        ConfigEditorLayoutSupport.revalidateAfterCardSwitch(cardPanel);
    }

    /**
     * Runs once per index thanks to the sectionBuilt flag. Later calls return at once, so a built
     * card is never created twice.
     */
    private void ensureSectionBuilt(int index) {
        if (index < 0 || index >= sections.size() || sectionBuilt[index]) {
            return;
        }
        ErpTransferSettingsSection section = sections.get(index);
        JPanel sectionCard = buildSectionCard(section);
        // Gleich mit den gespeicherten Werten füllen: zeigeKarte übernimmt gebaute Abschnitte vor dem Laden in die Config
        section.loadFromConfig();
        // Sections that fill the available space get the vertical-fill wrapper; all others get the
        // standard wrapper.
        JPanel wrapped = section.fillsAvailableSpace()
                ? ConfigEditorLayoutSupport.wrapPanelForCardLayoutVerticalFill(sectionCard, CONTENT_AREA_GRAY)
                : ConfigEditorLayoutSupport.wrapPanelForCardLayout(sectionCard, CONTENT_AREA_GRAY);
        // The placeholder, if any, is removed first so that only one component per card name stays
        // in cardPanel.
        JPanel previous = cardWrappers.get(index);
        if (previous != null) {
            cardPanel.remove(previous);
        }
        cardPanel.add(wrapped, cardKey(index));
        cardWrappers.put(index, wrapped);
        sectionBuilt[index] = true;
        cardPanel.revalidate();
    }

    /**
     * Calls applyToConfig only on built sections, in list order.
     */
    private void applyBuiltSectionsToConfig() {
        for (int i = 0; i < sections.size(); i++) {
            if (sectionBuilt[i]) {
                sections.get(i).applyToConfig();
            }
        }
    }

    /**
     * For example, index 2 gives the card name "sec-2".
     */
    private static String cardKey(int index) {
        return "sec-" + index;
    }

    /**
     * Shortens the nav label: "Zahlungsverbindung / QR" becomes "Zahlungsverbindung" and
     * "Übertragbare Produkte" becomes "Produkte". The other listed titles and any unknown title
     * stay as they are, and null becomes "".
     */
    private static String navLabel(String title) {
        if (title == null) {
            return "";
        }
        return switch (title) {
            case "Zahlungsverbindung / QR" -> "Zahlungsverbindung";
            case "MWST-Codes" -> "MWST-Codes";
            case "Export-Verhalten" -> "Export-Verhalten";
            case "Übertragbare Produkte" -> "Produkte";
            case "Test-XML" -> "Test-XML";
            case "Allgemein" -> "Allgemein";
            default -> title;
        };
    }

    /**
     * Titles in the fixed list come first, in that order. Remaining sections follow in registry
     * order, kept by the LinkedHashMap. With registry [Test-XML, Foo, Allgemein] the result is
     * [Allgemein, Test-XML, Foo]. If two sections share a title, the map keeps only the later one.
     */
    private static List<ErpTransferSettingsSection> orderSections(List<ErpTransferSettingsSection> all) {
        Map<String, ErpTransferSettingsSection> byTitle = new LinkedHashMap<>();
        for (ErpTransferSettingsSection s : all) {
            byTitle.put(s.getTitle(), s);
        }
        String[] order = {
                "Allgemein",
                "Zahlungsverbindung / QR",
                "Übertragbare Produkte",
                "Export-Verhalten",
                "MWST-Codes",
                "Zusatzartikel",
                "Test-XML"
        };
        List<ErpTransferSettingsSection> ordered = new ArrayList<>();
        for (String title : order) {
            // remove instead of get, so that only sections not in the fixed order are left in
            // byTitle for the addAll below.
            ErpTransferSettingsSection s = byTitle.remove(title);
            if (s != null) {
                ordered.add(s);
            }
        }
        ordered.addAll(byTitle.values());
        return ordered;
    }

    /**
     * Builds a bordered card with the title and description as its head and the section content
     * below. Fill sections get no card-level scroll pane and their content goes to CENTER; all
     * others put their content at NORTH inside a scroll pane.
     */
    private JPanel buildSectionCard(ErpTransferSettingsSection section) {
        JPanel card = new JPanel(new BorderLayout(0, 0));
        card.setBackground(DesignTokens.BG_SURFACE);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));

        JPanel head = new JPanel();
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
        head.setOpaque(false);
        head.setBorder(BorderFactory.createEmptyBorder(16, 18, 8, 18));
        JLabel t = new JLabel(section.getTitle());
        t.setFont(Config.getAppFontH5());
        t.setForeground(DesignTokens.TEXT_PRIMARY);
        t.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        head.add(t);
        head.add(Box.createVerticalStrut(4));
        // The HTML body width makes the JLabel wrap long descriptions at 560px. Escaping keeps
        // description text from being read as markup.
        JLabel d = new JLabel("<html><body style='width:560px'>"
                + escapeHtml(section.getDescription()) + "</body></html>");
        d.setFont(Config.getAppTextFont());
        d.setForeground(DesignTokens.TEXT_SECONDARY);
        d.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        head.add(d);

        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(8, 18, 16, 18));
        JComponent content = section.createContent();
        // NORTH keeps a content panel at its preferred height; CENTER stretches it over the
        // remaining space.
        body.add(content, section.fillsAvailableSpace() ? BorderLayout.CENTER : BorderLayout.NORTH);

        JPanel inner = new JPanel(new BorderLayout());
        inner.setOpaque(false);
        inner.add(head, BorderLayout.NORTH);
        inner.add(body, BorderLayout.CENTER);
        if (section.fillsAvailableSpace()) {
            card.add(inner, BorderLayout.CENTER);
        } else {
            JScrollPane scroll = new JScrollPane(inner);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            // A unit increment of 16 makes mouse-wheel scrolling move 16 pixels per step.
            scroll.getVerticalScrollBar().setUnitIncrement(16);
            scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
            card.add(scroll, BorderLayout.CENTER);
        }
        return card;
    }

    /**
     * In read-only shared-config mode the save button is disabled and gets a tooltip, and a hint
     * label is added next to it.
     */
    private JPanel buildFooter() {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        footer.setOpaque(true);
        footer.setBackground(DesignTokens.BG_SURFACE);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(10, 20, 14, 20)));
        JButton btnSave = UIUtils.createSaveButton("Einstellungen speichern", 220);
        btnSave.addActionListener(e -> speichern());
        boolean sharedReadOnly = SharedConfigManager.isReadOnly();
        if (sharedReadOnly) {
            btnSave.setEnabled(false);
            btnSave.setToolTipText("Client-Modus: ERPTransfer-Einstellungen nur am Server-PC änderbar.");
        }
        footer.add(btnSave);
        if (sharedReadOnly) {
            JLabel roHint = new JLabel(
                    "Shared Config: nur Lesen (Client) — Änderungen am Server-PC.");
            roHint.setFont(Config.getAppTextFont());
            roHint.setForeground(new Color(120, 90, 40));
            footer.add(roHint);
        }
        return footer;
    }

    /**
     * Escapes & first so the entities added afterwards are not escaped twice; "a<b & c" becomes
     * "a&lt;b &amp; c".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Checks run in this order: each built section's validateBeforeApply, with the first non-blank
     * error shown and ending the save; then the config-level Erfolgskonto check, run only when no
     * Zusatzartikel section is built; then applying all built sections, checking again and saving.
     * Any exception is logged and shown in an error dialog.
     */
    private void speichern() {
        try {
            for (int i = 0; i < sections.size(); i++) {
                if (!sectionBuilt[i]) {
                    continue;
                }
                String err = sections.get(i).validateBeforeApply();
                if (err != null && !err.isBlank()) {
                    JOptionPane.showMessageDialog(
                            UIUtils.dialogParent(this),
                            err,
                            "ERPTransfer",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            // Abbruch wenn irgendein exportierbarer Zusatzartikel kein Erfolgskonto
            // gesetzt hat. Greift auch wenn der Nutzer den Zusatzartikel-Tab nicht geöffnet hat.
            boolean zusatzUiGeprueft = false;
            // Finds out whether a Zusatzartikel section has been built. Only if none has been
            // built does the check below run on the stored config, before any UI values are
            // applied.
            for (int i = 0; i < sections.size(); i++) {
                if (sectionBuilt[i] && sections.get(i) instanceof ErpTransferZusatzartikelSection) {
                    zusatzUiGeprueft = true;
                    break;
                }
            }
            if (!zusatzUiGeprueft) {
                List<String> fehlend = ErpTransferConfig.labelsAlleExportierbarenZusatzartikelOhneErfolgskonto();
                if (!fehlend.isEmpty()) {
                    JOptionPane.showMessageDialog(
                            UIUtils.dialogParent(this),
                            ErpTransferConfig.messageSpeichernAbbruchErfolgskonto(fehlend),
                            "ERPTransfer",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            // The UI values enter the config only after every check above has passed, so an early
            // abort leaves the config unchanged by this save attempt.
            applyBuiltSectionsToConfig();
            // Nach Übernahme der UI-Werte erneut prüfen.
            List<String> nachApply = ErpTransferConfig.labelsAlleExportierbarenZusatzartikelOhneErfolgskonto();
            if (!nachApply.isEmpty()) {
                JOptionPane.showMessageDialog(
                        UIUtils.dialogParent(this),
                        ErpTransferConfig.messageSpeichernAbbruchErfolgskonto(nachApply),
                        "ERPTransfer",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            ErpTransferConfig.save();
            // With shared config on and writable, the message ends in " (Shared Config /
            // Mehrplatz)."; with shared config read-only or switched off, it is the plain text
            // ending in ".".
            String msg = SharedConfigManager.isEnabled()
                    ? "ERPTransfer-Einstellungen gespeichert" + (SharedConfigManager.isReadOnly() ? "." : " (Shared Config / Mehrplatz).")
                    : "ERPTransfer-Einstellungen gespeichert.";
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    msg,
                    "Gespeichert",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Exceptions from validation, apply or save all end up here, so a failed save shows an
            // error dialog instead of the success message.
            logger.logError("ERPTransfer speichern fehlgeschlagen", ex);
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Speichern fehlgeschlagen: " + ex.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
