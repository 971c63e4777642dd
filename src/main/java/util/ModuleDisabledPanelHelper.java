/*
 * Replaces everything inside a given panel with a centered "module disabled" notice. The notice
 * holds an icon, a title, a description, an optional bulleted feature list and an optional
 * activate button. Nested containers do the layout: a padded BorderLayout panel holds a
 * GridBagLayout wrapper, which centers a vertical BoxLayout column. Title and button text come
 * from core.LicenseChecker, looked up by module code. The button runs the caller's callback only
 * after the user confirms a dialog.
 */
package util;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Helper-Klasse für ansprechende Modul-deaktiviert-Panels
 */
public class ModuleDisabledPanelHelper {

    /**
     * Erstellt und zeigt ein ansprechendes "Modul deaktiviert" Panel
     * @param panel Das Panel, in das der Content eingefügt werden soll
     * @param modulCode Der Modul-Code
     * @param iconPath Pfad zum PNG- oder SVG-Icon (null = Standard-Icon ℹ)
     * @param features Array von Feature-Beschreibungen (null = keine Features-Liste)
     * @param onActivateCallback Callback-Methode, die aufgerufen wird, wenn der Aktivieren-Button geklickt wird (null = kein Button)
     */
    public static void showModuleDisabledMessage(JPanel panel, String modulCode,
                                                  String iconPath,
                                                  String[] features,
                                                  Runnable onActivateCallback) {
        // The outer padding of 60 px top and bottom and 80 px left and right keeps the notice
        // clear of the panel edges.
        JPanel disabledPanel = new JPanel(new BorderLayout());
        disabledPanel.setBackground(Config.getAppContentBgColor());
        disabledPanel.setBorder(BorderFactory.createEmptyBorder(60, 80, 60, 80));

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(Config.getAppContentBgColor());
        contentPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        // A FlowLayout with zero gaps centers the single icon. Its 30 px bottom border plus the 20
        // px strut added after it give 50 px of space above the title.
        JPanel iconPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 0));
        iconPanel.setBackground(Config.getAppContentBgColor());
        iconPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));

        JLabel iconLabel = new JLabel();
        if (iconPath != null) {
            javax.swing.ImageIcon icon = null;
            // SVG is detected by a case-sensitive suffix, so "x.SVG" goes to the raster loader.
            // Only SVG paths get a leading slash ("icons/a.svg" becomes "/icons/a.svg"); raster
            // paths are passed on unchanged.
            if (iconPath.endsWith(".svg")) {
                icon = SvgLoader.loadSvgIcon(iconPath.startsWith("/") ? iconPath : "/" + iconPath, 120, 120);
            } else {
                icon = loadPNGIcon(iconPath, 120, 120);
            }
            // A failed load (null icon) falls back to the same 72 pt glyph used when no path is
            // given, so the header slot is never empty.
            if (icon != null) {
                iconLabel.setIcon(icon);
            } else {
                iconLabel.setText("ℹ");
                iconLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 72f));
                iconLabel.setForeground(new Color(70, 130, 180));
            }
        } else {
            iconLabel.setText("ℹ");
            iconLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 72f));
            iconLabel.setForeground(new Color(70, 130, 180));
        }
        iconLabel.setHorizontalAlignment(JLabel.CENTER);
        iconPanel.add(iconLabel);
        contentPanel.add(iconPanel);
        contentPanel.add(Box.createVerticalStrut(20));

        String modulName = core.LicenseChecker.getModuleName(modulCode);
        String modulDescription = core.LicenseChecker.getModuleDescription(modulCode);

        // A null or blank module name gives the generic title "Modul deaktiviert".
        String titleText = (modulName != null && !modulName.trim().isEmpty())
            ? modulName + " deaktiviert"
            : "Modul deaktiviert";

        JLabel titleLabel = new JLabel(titleText);
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 28f));
        titleLabel.setHorizontalAlignment(JLabel.CENTER);
        titleLabel.setForeground(new Color(50, 50, 50));
        titleLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        contentPanel.add(titleLabel);
        contentPanel.add(Box.createVerticalStrut(30));

        // The description string itself is never displayed. Whether it is non-blank only chooses
        // between two fixed sentences, and the first of them embeds the module name.
        String descriptionText = (modulDescription != null && !modulDescription.trim().isEmpty())
            ? "Das Modul '" + modulName + "' ist derzeit deaktiviert.<br><br>Aktivieren Sie das Modul, um folgende Funktionen zu nutzen:"
            : "Dieses Modul ist derzeit deaktiviert.<br><br>Aktivieren Sie das Modul, um die Funktionen zu nutzen:";

        // HTML mode with a fixed 600 px width makes the label wrap and center long text. It is
        // also what makes the <br> tags in the sentence act as line breaks.
        JLabel descriptionLabel = new JLabel("<html><div style='text-align: center; width: 600px;'>" +
            descriptionText + "</div></html>");
        descriptionLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 15f));
        descriptionLabel.setForeground(new Color(80, 80, 80));
        descriptionLabel.setHorizontalAlignment(JLabel.CENTER);
        descriptionLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        contentPanel.add(descriptionLabel);
        contentPanel.add(Box.createVerticalStrut(25));

        // The feature box is built only for a non-null, non-empty array. The 40 px strut that
        // separates it from the button exists only when the box does.
        if (features != null && features.length > 0) {
            JPanel featuresPanel = new JPanel();
            featuresPanel.setLayout(new BoxLayout(featuresPanel, BoxLayout.Y_AXIS));
            featuresPanel.setBackground(Config.getAppContentBgColor());
            featuresPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
            featuresPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(220, 220, 220), 1),
                BorderFactory.createEmptyBorder(20, 30, 20, 30)
            ));

            for (String feature : features) {
                JLabel featureLabel = new JLabel("• " + feature);
                featureLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
                featureLabel.setForeground(new Color(60, 60, 60));
                // Entries are left-aligned inside the box, while the box itself is centered in the
                // column.
                featureLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                featureLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
                featuresPanel.add(featureLabel);
            }

            contentPanel.add(featuresPanel);
            contentPanel.add(Box.createVerticalStrut(40));
        }

        // Aktivieren-Button
        if (onActivateCallback != null) {
            // The button text uses the same fallback rule as the title: a blank or null name gives
            // "Modul aktivieren".
            String buttonText = (modulName != null && !modulName.trim().isEmpty())
                ? modulName + " aktivieren"
                : "Modul aktivieren";

            JButton activateButton = new JButton(buttonText);
            UIUtils.applyStandardAdminButtonStyle(activateButton, 350);
            activateButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
            // The dialog is parented to the target panel. The callback runs only on YES; choosing
            // NO or closing the dialog leaves everything unchanged.
            activateButton.addActionListener(e -> {
                // Bestätigungsdialog anzeigen
                int result = JOptionPane.showConfirmDialog(
                    panel,
                    "Möchten Sie das Modul jetzt aktivieren?\n\n" +
                    "Die Anwendung wird nach der Aktivierung neu gestartet.",
                    "Modul aktivieren",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                );
                if (result == JOptionPane.YES_OPTION) {
                    onActivateCallback.run();
                }
            });
            contentPanel.add(activateButton);
        }

        // One cell with weights of 1.0 and a CENTER anchor keeps the column at its preferred size
        // and centers it both ways as the panel grows.
        JPanel wrapperPanel = new JPanel(new GridBagLayout());
        wrapperPanel.setBackground(Config.getAppContentBgColor());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        wrapperPanel.add(contentPanel, gbc);

        disabledPanel.add(wrapperPanel, BorderLayout.CENTER);
        // removeAll discards whatever the panel showed before. revalidate and repaint are needed
        // because the panel may already be on screen when its children change.
        panel.removeAll();
        panel.add(disabledPanel);
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Delegates to UIUtils; this class always calls it with a size of 120×120.
     */
    private static javax.swing.ImageIcon loadPNGIcon(String pngPath, int width, int height) {
        return UIUtils.loadClasspathRasterIcon(pngPath, width, height);
    }
}
