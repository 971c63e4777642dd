/*
 * Shows the license manager's status text right-aligned in small italic gray, but only in demo
 * mode; otherwise the panel stays empty and hides itself.
 */
package gui.component;

import core.LizenzManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel zur Anzeige des Lizenzstatus.
 * Zeigt nur im Demo-Modus relevante Informationen an.
 */
public class LizenzStatusPanel extends JPanel {

    /**
     * Konstruktor.
     *
     * @param lizenzManager LizenzManager
     */
    public LizenzStatusPanel(LizenzManager lizenzManager) {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        setBackground(new Color(240, 240, 240));

        // Nur im Demo-Modus anzeigen
        if (lizenzManager.isDemoModus()) {
            // Mode and text are read once here, so a later change of license state does not update
            // an existing panel.
            JLabel infoLabel = new JLabel(lizenzManager.getLizenzStatusText());
            infoLabel.setFont(infoLabel.getFont().deriveFont(Font.ITALIC, 11f));
            infoLabel.setForeground(Color.DARK_GRAY);
            infoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            add(infoLabel, BorderLayout.EAST);
        } else {
            setVisible(false);
        }
    }
}
