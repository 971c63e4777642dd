/*
 * Builds the admin screen for critical settings. A SidebarNav on the left switches cards in a
 * CardLayout, the cards sit in a scrolling center area, and the footer holds only a back button.
 * Every page is built by a factory that receives this panel as its ConfigCriticalHost, so pages
 * can reach the main frame and a dialog anchor, and can ask for the database page to be rebuilt.
 * The shared-config tab and its card are added only when SharedConfigManager.isEnabled() is true
 * at construction. The card-name strings in the navigation lambdas must match the names passed to
 * cardPanel.add exactly.
 */
package gui.panel;

import core.SharedConfigManager;

import gui.MainFrameAdmin;
import gui.component.SidebarNav;
import gui.panel.config.ConfigCriticalHost;
import gui.panel.config.ConfigDatenbankPage;
import gui.panel.config.ConfigModulePage;
import gui.panel.config.ConfigServerPage;
import gui.panel.config.ConfigSharedConfigPage;
import gui.panel.config.ConfigSicherheitPage;
import gui.panel.config.ConfigSystemPage;
import gui.util.DatabaseBusyExempt;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import util.AdminPanelUtils;
import util.ConfigGUIUtils;

/**
 * Panel für kritische Einstellungen mit SidebarNav.
 * Enthält: Sicherheit, System, Module, Datenbank, Server-Konfiguration (optional Shared Config)
 */
public class ConfigCriticalEditPanel extends JPanel implements DatabaseBusyExempt, ConfigCriticalHost {

	@Override
	public void showSharedConfigTab() {
		// Checks the same flag the constructor used to decide whether a "sharedconfig" card was
		// added.
		if (SharedConfigManager.isEnabled()) {
			cardLayout.show(cardPanel, "sharedconfig");
			ConfigEditorLayoutSupport.revalidateAfterCardSwitch(cardPanel);
		}
	}

    private final MainFrameAdmin parent;
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Field initializers run in textual order, so cardLayout must stay declared above this line or
     * a null layout would be passed in.
     */
    private final JPanel cardPanel = ConfigEditorLayoutSupport.createCardPanel(cardLayout);
    /**
     * Kept in a field so reloadDatenbankPanel can remove exactly this component before adding a
     * rebuilt one.
     */
    private JPanel datenbankCardWrapper;

    public ConfigCriticalEditPanel(MainFrameAdmin parent) {
        this.parent = parent;
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        // SidebarNav erstellen
        SidebarNav navPanel = new SidebarNav("Kritische Einstellungen");

        // Tabs zur Navigation hinzufügen
        navPanel.addTab("Sicherheit", () -> zeigeKarte("sicherheit"));
        navPanel.addTab("System", () -> zeigeKarte("system"));
        navPanel.addTab("Module", () -> zeigeKarte("moduldb"));
        navPanel.addTab("Datenbank", () -> zeigeKarte("datenbank"));
        navPanel.addTab("Server-Konfig", () -> zeigeKarte("server"));
        
        // Shared Config nur anzeigen, wenn aktiviert
        if (SharedConfigManager.isEnabled()) {
            navPanel.addTab("Shared Config", () -> zeigeKarte("sharedconfig"));
        }

        // CardLayout-Panel erstellen
        final Color contentAreaGray = new Color(245, 245, 245);
        cardPanel.setBackground(contentAreaGray);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Every page is built here during construction, and each receives this panel as host.
        cardPanel.add(wrapPanelForCardLayout(ConfigGUIUtils.createConfigTabContentWrapper(ConfigSicherheitPage.create(this))),
                "sicherheit");
        cardPanel.add(wrapPanelForCardLayout(ConfigGUIUtils.createConfigTabContentWrapper(ConfigSystemPage.create(this))),
                "system");
        cardPanel.add(wrapPanelForCardLayout(ConfigGUIUtils.createConfigTabContentWrapper(ConfigModulePage.create(this))),
                "moduldb");
        datenbankCardWrapper =
                wrapPanelForCardLayout(ConfigGUIUtils.createConfigTabContentWrapper(ConfigDatenbankPage.create(this)));
        cardPanel.add(datenbankCardWrapper, "datenbank");
        cardPanel.add(wrapPanelForCardLayout(ConfigGUIUtils.createConfigTabContentWrapper(ConfigServerPage.create(this))),
                "server");
        
        // Shared Config Tab hinzufügen, wenn aktiviert
        if (SharedConfigManager.isEnabled()) {
            cardPanel.add(wrapPanelForCardLayout(ConfigGUIUtils.createConfigTabContentWrapper(ConfigSharedConfigPage.create(this))),
                    "sharedconfig");
        }

        // ScrollPane erstellen
        JScrollPane mainScrollPane = ConfigEditorLayoutSupport.createCardEditorScrollPane(cardPanel, contentAreaGray);

        // Layout zusammenbauen
        add(navPanel, BorderLayout.WEST);
        add(mainScrollPane, BorderLayout.CENTER);

        // Footer erstellen (nur Zurück-Button)
        JPanel footer = AdminPanelUtils.createFooter(createBackButton());
        add(footer, BorderLayout.SOUTH);

        // Standard-Karte anzeigen
        cardLayout.show(cardPanel, "sicherheit");
        navPanel.selectFirst();
    }

    /**
     * Wrappert ein Panel für das CardLayout.
     * 
     * @param panel Das zu wrappende Panel
     * @return Wrapper-Panel mit hellgrauem Hintergrund
     */
    private JPanel wrapPanelForCardLayout(JPanel panel) {
        // Uses the same light gray (245, 245, 245) as contentAreaGray in the constructor, so the
        // wrappers blend with the card area.
        return ConfigEditorLayoutSupport.wrapPanelForCardLayout(panel, new Color(245, 245, 245));
    }

    private void zeigeKarte(String action) {
        cardLayout.show(cardPanel, action);
        ConfigEditorLayoutSupport.revalidateAfterCardSwitch(cardPanel);
    }

    /**
     * Erstellt den Zurück-Button für den Footer.
     */
    private JButton createBackButton() {
        // Goes straight to parent.zeigeConfigPanel() with no check for unsaved edits.
        return ConfigEditorLayoutSupport.createBackButton(() -> parent.zeigeConfigPanel());
    }

    @Override
    public MainFrameAdmin getParentFrame() {
        return parent;
    }

    /**
     * Anker für modale Dialoge.
     */
    @Override
    public Component getDialogAnchor() {
        // With no parent frame there is nothing to anchor to, so callers get null.
        if (parent == null) {
            return null;
        }
        // Prefers the window that contains the frame and falls back to the frame itself while it
        // has no window ancestor.
        Component anchor = SwingUtilities.getWindowAncestor(parent);
        return anchor != null ? anchor : parent;
    }

    @Override
    public void reloadDatenbankPage() {
        reloadDatenbankPanel();
    }

    private void reloadDatenbankPanel() {
        if (datenbankCardWrapper != null) {
            // Removing the old wrapper first keeps the container from holding both the stale page
            // and the new page under the same card name.
            cardPanel.remove(datenbankCardWrapper);
        }
        datenbankCardWrapper =
                wrapPanelForCardLayout(ConfigGUIUtils.createConfigTabContentWrapper(ConfigDatenbankPage.create(this)));
        cardPanel.add(datenbankCardWrapper, "datenbank");
        // The rebuilt page is shown at once, even if another card was visible before the reload.
        cardLayout.show(cardPanel, "datenbank");
        cardPanel.revalidate();
        cardPanel.repaint();
        if (cardPanel.getParent() != null) {
            // The enclosing container is revalidated as well, so its size follows the new page's
            // preferred size.
            cardPanel.getParent().revalidate();
        }
    }
}
