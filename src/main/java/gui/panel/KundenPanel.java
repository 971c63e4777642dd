/*
 * Shows the customer start screen: a title, a centred prompt with a note, and two equal-size
 * buttons. "Neuer Kunde" moves straight to the new-customer panel. "Bestehender Kunde" first opens
 * DialogKundenTypAuswahl and, only if a type was chosen, opens the customer search with that type
 * through a delayed-loading helper. Navigation goes through the MainFrameClient passed in.
 */
package gui.panel;

import core.Config;

import gui.MainFrameClient;
import gui.dialog.DialogKundenTypAuswahl;
import gui.util.ClientButtonActionHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.BasePanel;
import util.UIUtils;

public class KundenPanel extends BasePanel {

    /**
     * Target of both buttons' navigation calls.
     */
    private MainFrameClient parent;

    public KundenPanel(MainFrameClient parent) {
        super(false);
        this.parent = parent;

        // Ueberschrift
        JPanel titlePanel = UIUtils.createPanelTitlePanel("Kundensuche");
        contentPanel.add(titlePanel, BorderLayout.NORTH);

        // Zentraler Block: Untertitel + Hinweis; Button-Zeile darunter.
        // Oben/unten expandierbare Glue-Panels -> zentriert (vertikal + horizontal).
        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(Config.getAppContentBgColor());
        mainPanel.setLayout(new GridBagLayout());

        JLabel untertitel = createStyledLabel("Bitte w\u00e4hlen Sie eine Option", false);
        untertitel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        untertitel.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel anmerkung = createStyledLabel(
                "Hinweis: Kundendaten der vergangenen Jahre wurden hinzugef\u00fcgt", false);
        anmerkung.setFont(Config.getAppFont().deriveFont(Font.BOLD, 22f));
        anmerkung.setForeground(Color.BLACK);
        anmerkung.setHorizontalAlignment(SwingConstants.CENTER);

        GridBagConstraints mainGbc = new GridBagConstraints();
        mainGbc.gridwidth = GridBagConstraints.REMAINDER;
        mainGbc.anchor = GridBagConstraints.CENTER;

        // Empty panels in rows 0 and 4 both have weighty 1, so they split the free height equally
        // and keep rows 1 to 3 vertically centred.
        JPanel topGlue = new JPanel();
        topGlue.setOpaque(false);
        mainGbc.gridy = 0;
        mainGbc.weighty = 1;
        mainGbc.weightx = 1;
        mainGbc.fill = GridBagConstraints.BOTH;
        mainGbc.insets = new Insets(0, 0, 0, 0);
        mainPanel.add(topGlue, mainGbc);

        // weighty 0 keeps the text and button rows at their natural height. Horizontal fill with
        // centred text keeps them horizontally centred.
        mainGbc.gridy = 1;
        mainGbc.weighty = 0;
        mainGbc.weightx = 1;
        mainGbc.fill = GridBagConstraints.HORIZONTAL;
        mainGbc.insets = new Insets(12, 20, 10, 20);
        mainPanel.add(untertitel, mainGbc);

        mainGbc.gridy = 2;
        mainGbc.insets = new Insets(0, 20, 16, 20);
        mainPanel.add(anmerkung, mainGbc);

        mainGbc.gridy = 3;
        mainGbc.insets = new Insets(0, 20, 12, 20);
        mainGbc.fill = GridBagConstraints.HORIZONTAL;
        // Nur horizontale Luecke zwischen Buttons.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 28, 0));
        buttonPanel.setBackground(Config.getAppContentBgColor());

        // Gleiche Breite/Hoehe fuer beide Kundenbuttons.
        int kh = 64;
        // Preferred, minimum and maximum are all set to 400×64, so neither button's size depends
        // on its label.
        Dimension dimNeu = new Dimension(400, kh);
        Dimension dimBest = new Dimension(400, kh);

        JButton btnNeuerKunde = UIUtils.createClientFooterPrimaryButton("Neuer Kunde", 16);
        btnNeuerKunde.setPreferredSize(dimNeu);
        btnNeuerKunde.setMinimumSize(dimNeu);
        btnNeuerKunde.setMaximumSize(dimNeu);
        btnNeuerKunde.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 18f));
        btnNeuerKunde.setName("btnNeuerKunde");
        btnNeuerKunde.addActionListener(e -> parent.zeigeKundenNeuPanel());

        JButton btnBestehenderKunde = UIUtils.createClientFooterPrimaryButton("Bestehender Kunde", 16);
        btnBestehenderKunde.setPreferredSize(dimBest);
        btnBestehenderKunde.setMinimumSize(dimBest);
        btnBestehenderKunde.setMaximumSize(dimBest);
        btnBestehenderKunde.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 18f));
        btnBestehenderKunde.setName("btnBestehenderKunde");
        btnBestehenderKunde.addActionListener(e -> {
            // Kundentyp waehlen; danach erst die Kundensuche anzeigen.
            DialogKundenTypAuswahl typDlg = new DialogKundenTypAuswahl(parent, null, parent.isGuidedModeActive());
            typDlg.setVisible(true);
            // The chosen type is read once setVisible returns. A null result ends the handler
            // without navigating.
            final String gewaehlterTyp = typDlg.getSelectedTyp();
            if (gewaehlterTyp == null) {
                return; // Cancel -> no navigation and no load
            }
            // Navigation to the search runs inside ClientButtonActionHelper.runWithDelayedLoading,
            // with this panel as the first argument.
            ClientButtonActionHelper.runWithDelayedLoading(this, () -> parent.zeigePanelKundenSuchen(null, gewaehlterTyp));
        });

        // Added first, so "Bestehender Kunde" appears to the left of "Neuer Kunde".
        buttonPanel.add(btnBestehenderKunde);
        buttonPanel.add(btnNeuerKunde);
        mainPanel.add(buttonPanel, mainGbc);

        JPanel bottomGlue = new JPanel();
        bottomGlue.setOpaque(false);
        mainGbc.gridy = 4;
        mainGbc.weighty = 1;
        mainGbc.weightx = 1;
        mainGbc.fill = GridBagConstraints.BOTH;
        mainGbc.insets = new Insets(0, 0, 0, 0);
        mainPanel.add(bottomGlue, mainGbc);

        contentPanel.add(mainPanel, BorderLayout.CENTER);
    }

    // ======= Helper: Styling =======
    private JLabel createStyledLabel(String text, boolean bold) {
        JLabel label = new JLabel(text);
        label.setFont(bold ? Config.getAppSubHeaderFont() : Config.getAppTextFont());
        label.setForeground(Config.getAppTextColor());
        return label;
    }

}
