/*
 * Landing page of the configuration area. A sidebar lists the configuration sections the current
 * user may open, a centered info text describes each section, and a footer button returns to the
 * admin panel. Each sidebar link calls a navigation method on the MainFrameAdmin passed in.
 * Permissions are checked once in the constructor, so the sidebar reflects the user's rights at
 * the time the panel is built. The info text is rebuilt on every resize with a width clamped
 * between two limits, so it wraps within the space available.
 */
package gui.panel;

import core.AccessControl;
import core.Config;
import core.UserPermission;

import gui.MainFrameAdmin;
import gui.component.SidebarNav;
import gui.util.DatabaseBusyExempt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.AdminPanelUtils;
import util.UIUtils;

/**
 * Konfigurationsbereich mit Kategorien und Unterbereichen (SidebarNav).
 *
 * Kategorien: Einstellungen, Betrieb, Zugang
 * Unterbereiche: Allgemeine Einstellungen, Kritische Einstellungen, Stammdatenverwaltung, Betriebsangaben, Benutzerverwaltung
 */
public class ConfigPanel extends JPanel implements DatabaseBusyExempt {

    /**
     * Upper and lower bounds, in pixels, for the wrapping width of the info text.
     */
    private static final int INFO_MAX_WIDTH = 640;
    private static final int INFO_MIN_WIDTH = 220;

    /**
     * Receives every navigation call from the sidebar links and the back button.
     */
    private final MainFrameAdmin parent;

    public ConfigPanel(MainFrameAdmin parent) {
        this.parent = parent;
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);

        /* ==================== SIDEBAR (SidebarNav-System) ==================== */
        SidebarNav leftPanel = new SidebarNav("Konfiguration");

        // A category header is added only when the user holds at least one of its permissions, so
        // no empty section appears. Each link inside it is then checked against its own
        // permission.
        boolean hasEinstellungen = AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN)
                || AccessControl.hasPermission(UserPermission.CONFIG_KRITISCH);
        boolean hasBetrieb = AccessControl.hasPermission(UserPermission.STAMMDATENVERWALTUNG)
                || AccessControl.hasPermission(UserPermission.BETRIEBSANGABEN);
        boolean hasZugang = AccessControl.hasPermission(UserPermission.BENUTZERVERWALTUNG);

        /* Kategorie: Einstellungen */
        if (hasEinstellungen) {
            leftPanel.addSection("Einstellungen");
            if (AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN)) {
                // The lambdas call parent when a link is clicked, not while the sidebar is being
                // built.
                leftPanel.addLink("Allgemeine Einstellungen", () ->
                        parent.zeigeConfigEditPanel());
            }
            if (AccessControl.hasPermission(UserPermission.CONFIG_KRITISCH)) {
                leftPanel.addLink("Kritische Einstellungen", () ->
                        parent.zeigeConfigCriticalEditPanel());
            }
        }

        /* Kategorie: Betrieb */
        if (hasBetrieb) {
            leftPanel.addSection("Betrieb");
            if (AccessControl.hasPermission(UserPermission.STAMMDATENVERWALTUNG)) {
                leftPanel.addLink("Stammdatenverwaltung", () ->
                        parent.zeigeStammdatenverwaltungPanel());
            }
            if (AccessControl.hasPermission(UserPermission.BETRIEBSANGABEN)) {
                leftPanel.addLink("Betriebsangaben", () ->
                        parent.zeigeBetriebsangabenPanel());
            }
        }

        /* Kategorie: Zugang */
        if (hasZugang) {
            leftPanel.addSection("Zugang");
            // Zugang has a single permission, so the section check already covers its only link.
            leftPanel.addLink("Benutzerverwaltung", () ->
                    parent.zeigeBenutzerVerwaltungPanel());
        }

        /* ==================== RECHTE SEITE ==================== */
        JPanel rightPanel = new JPanel(new GridBagLayout());
        rightPanel.setBackground(Color.WHITE);
        rightPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JLabel infoLabel = new JLabel();
        infoLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        infoLabel.setForeground(new Color(80, 80, 80));
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // The initial text uses the maximum width until the first resize event supplies the real
        // size.
        applyInfoText(infoLabel, INFO_MAX_WIDTH);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        // With no weights, the single cell stays at its preferred size and is centered in the
        // panel.
        gbc.anchor = GridBagConstraints.CENTER;
        rightPanel.add(infoLabel, gbc);

        rightPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Insets in = rightPanel.getInsets();

                // Width available inside the 20-pixel empty border on each side.
                int avail = rightPanel.getWidth() - in.left - in.right;

                // The width is clamped to the range 220 to 640. With 40 pixels of insets, a
                // 500-pixel panel gives 460, a 200-pixel panel gives 220, and a 1000-pixel panel
                // gives 640.
                int width = Math.max(INFO_MIN_WIDTH, Math.min(INFO_MAX_WIDTH, avail));

                applyInfoText(infoLabel, width);
            }
        });

        mainPanel.add(leftPanel, BorderLayout.WEST);
        mainPanel.add(rightPanel, BorderLayout.CENTER);
        add(mainPanel, BorderLayout.CENTER);

        // The footer holds only the back button.
        JPanel footer = AdminPanelUtils.createFooter(createBackButton());
        add(footer, BorderLayout.SOUTH);
    }

    /* Hilfsmethoden */

    private void applyInfoText(JLabel label, int bodyWidth) {
        // The body width in pixels makes the label wrap at that width. The text is rebuilt on
        // every resize, and "&" has to be written as &amp;.
        label.setText(
                "<html>"
                        + "<body style='width:" + bodyWidth + "px; text-align:center;'>"

                        + "<h2>Konfiguration</h2>"

                        + "<p>Wählen Sie aus dem linken Menü die gewünschte Konfigurationskategorie aus.</p>"

                        + "<br>"

                        + "<p><b>Allgemeine Einstellungen:</b> Design, Lizenz, Dienste, Backup, PDF-Dokumente, Client-Einstellungen sowie AGB &amp; Datenschutz</p>"
                        + "<p><b>Kritische Einstellungen:</b> Sicherheit, System, Modul-DB, Datenbank (H2/MariaDB, Export/Import) und Server-Konfig</p>"
                        + "<p><b>Stammdatenverwaltung:</b> Rohstoff, Verarbeitung, Gebinde und Freigaben</p>"
                        + "<p><b>Betriebsangaben:</b> Betriebsspezifische Angaben, Verantwortliche Person, Archivierung und Aufbewahrung gelöschter Dokumente</p>"

                        + "<p><b>Benutzerverwaltung:</b> Benutzerkonten, Rollen und Rechte</p>"

                        + "</body></html>"
        );
    }

    private JButton createBackButton() {
        // Returns straight to the admin panel with no unsaved-changes check, since this page has
        // no input fields.
        JButton button = AdminPanelUtils.createConfigFooterButton("Zurück", e -> parent.zeigeAdminPanel());
        UIUtils.applyBackIcon(button);
        return button;
    }
}
