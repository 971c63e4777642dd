package util;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Basisklasse für Content-Panels.
 * Bietet standardisiertes Layout mit optionalem Header-Panel.
 * Subklassen fügen ihren Inhalt über {@link #contentPanel} hinzu.
 */
public class BasePanel extends JPanel {
    
    protected JPanel contentPanel;
    
    public BasePanel() {
        this(true);
    }
    
    public BasePanel(boolean mitHeader) {
        super(new BorderLayout());
        setBackground(Config.getAppContentBgColor());
        setFont(Config.getAppFont());
        
        // Höheres Header-Panel
        if (mitHeader) {
            JPanel headerPanel = UIUtils.erstelleHeaderPanel();
            // BorderLayout ignores the width in NORTH and stretches the header, so only the height
            // of 100 takes effect.
            headerPanel.setPreferredSize(new java.awt.Dimension(0, 100));
            add(headerPanel, BorderLayout.NORTH);
        }

        // Content-Panel für den Hauptinhalt
        contentPanel = new JPanel();
        // Not opaque, so the background colour of this panel shows through.
        contentPanel.setOpaque(false);
        contentPanel.setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Platziert den Inhalt horizontal mittig mit seitlichem Rand im Content-Bereich.
     *
     * @param innerContent Komponente, die in einem Rahmen-Panel an
     *                     {@link BorderLayout#CENTER} des Basis-Panels angezeigt wird
     */
    protected void setCenteredContent(Component innerContent) {
        // The new panel takes the CENTER slot. contentPanel remains a child but BorderLayout no
        // longer lays it out.
        JPanel outer = new JPanel(new BorderLayout());
        // echte Ränder links und rechts
        outer.setBorder(BorderFactory.createEmptyBorder(0, 150, 0, 150));
        outer.add(innerContent, BorderLayout.CENTER);
        add(outer, BorderLayout.CENTER);
    }
}
