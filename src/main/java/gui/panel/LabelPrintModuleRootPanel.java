/*
 * Builds the label-printing module screen around one LabelPrintSetupPanel. That panel provides the
 * header, the "Einrichtung" tab, the content of the "Einstellungen" tab and the button row. The
 * button row sits below the tabs and stays visible whichever tab is selected. The two tabs work on
 * the same setup panel instance.
 */
package gui.panel;

import core.Config;

import gui.component.UnderlineTabPane;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Moduleinstieg fuer den Etikettendruck: Tabs «Einrichtung» und «Einstellungen» mit gemeinsamer Button-Zeile
 * unten. Der Kopfbereich kommt aus {@link LabelPrintSetupPanel#buildModulRootHeader}.
 */
public class LabelPrintModuleRootPanel extends JPanel {

    /**
     * The single setup panel whose builders produce every part of this screen.
     */
    private final LabelPrintSetupPanel einrichtungPanel;

    public LabelPrintModuleRootPanel() {
        super(new BorderLayout());
        setBackground(Config.getAppContentBgColor());

        einrichtungPanel = new LabelPrintSetupPanel(false);
        // The header is built before the tabs and sits above them.
        add(einrichtungPanel.buildModulRootHeader(), BorderLayout.NORTH);

        UnderlineTabPane tabs = new UnderlineTabPane();
        tabs.addTab("Einrichtung", einrichtungPanel);
        tabs.addTab("Einstellungen", wrapEinstellungenMitRand(einrichtungPanel.buildPrinterEinstellungenTab()));

        add(tabs, BorderLayout.CENTER);
        add(buildSharedFooter(), BorderLayout.SOUTH);
    }

    private JComponent buildSharedFooter() {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(new EmptyBorder(0, 20, 20, 20));
        // Adds 20 px margins at the sides and bottom around the setup panel's button row.
        wrap.add(einrichtungPanel.buildButtonRow(), BorderLayout.CENTER);
        return wrap;
    }

    /**
     * Gives callers direct access to the shared setup panel.
     */
    public LabelPrintSetupPanel getEinrichtungPanel() {
        return einrichtungPanel;
    }

    private static JComponent wrapEinstellungenMitRand(JComponent einstellungenInhalt) {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        // Side margins of 20 px match the footer's, with no top or bottom margin.
        wrap.setBorder(new EmptyBorder(0, 20, 0, 20));
        wrap.add(einstellungenInhalt, BorderLayout.CENTER);
        return wrap;
    }
}
