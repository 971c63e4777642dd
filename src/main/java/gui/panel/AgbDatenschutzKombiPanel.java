package gui.panel;

import gui.MainFrameAdmin;
import gui.component.UnderlineTabPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.function.Consumer;

import javax.swing.JPanel;

/**
 * Kombi-Panel für AGB und Datenschutz mit Untertabs
 * 
 * Unterpunkte:
 * - AGB: Zeigt das AGB-Editor-Panel an
 * - Datenschutz: Zeigt das DatenschutzPanel an
 */
public final class AgbDatenschutzKombiPanel {
    
    /**
     * Only static factories are offered, so this class is never instantiated.
     */
    private AgbDatenschutzKombiPanel() { }

    // === PUBLIC API ===

    /**
     * Erstellt ein Panel mit Untertabs für AGB und Datenschutz
     * 
     * @param parent MainFrameAdmin Referenz für DatenschutzPanel
     * @return Komplettes Panel mit Untertabs (AGB, Datenschutz)
     */
    public static JPanel createTabsContent(MainFrameAdmin parent) {
        // Without dirty tracking and without a footer consumer, the tab switching below publishes
        // nothing.
        return createTabsContent(parent, null, null);
    }

    /**
     * Erstellt ein Panel mit Untertabs für AGB und Datenschutz mit Dirty-Status.
     */
    public static JPanel createTabsContent(MainFrameAdmin parent,
                                           ConfigEditorDirtyState dirtyState) {
        return createTabsContent(parent, dirtyState, null);
    }

    /**
     * @param onFooterActionsChanged liefert die in den gemeinsamen Footer einzuhängenden Aktionen
     *        passend zum gerade sichtbaren Unter-Tab.
     */
    public static JPanel createTabsContent(MainFrameAdmin parent,
                                           ConfigEditorDirtyState dirtyState,
                                           Consumer<ConfigTabFooterActions> onFooterActionsChanged) {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(Color.WHITE);

        UnderlineTabPane tabs = new UnderlineTabPane();
        // Both sub-tabs register with the same dirtyState.
        AgbAdminEditorPanel.Handle agb = AgbAdminEditorPanel.create(dirtyState);
        DatenschutzPanel datenschutz = new DatenschutzPanel(parent, false, dirtyState);

        tabs.addTab("AGB", agb.getPanel());
        tabs.addTab("Datenschutz", datenschutz);

        Runnable publishFooter = () -> {
            if (onFooterActionsChanged == null) {
                return;
            }
            // Index 0 is the AGB tab only because it is added first. Reordering the addTab calls
            // requires changing this check.
            if (tabs.getSelectedIndex() == 0) {
                onFooterActionsChanged.accept(agb.getFooterActions());
            } else {
                onFooterActionsChanged.accept(datenschutz.getEmbeddedFooterActions());
            }
        };
        // Change events come only from later tab switches. The direct run below publishes the
        // actions for the initially selected tab.
        tabs.addChangeListener(e -> publishFooter.run());
        publishFooter.run();

        wrap.add(tabs, BorderLayout.CENTER);
        return wrap;
    }
}
