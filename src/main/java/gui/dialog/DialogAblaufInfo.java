/*
 * Shows a modal, 1000x600 information window confirming that an order was recorded and laying out
 * the processing schedule. initUI places a green confirmation banner on top, a two-row grid of
 * eight boxes in the middle and a footnote at the bottom, all inside the contentPanel supplied by
 * BaseDialog. erzeugeInfoBox builds each box from a title and newline-separated text, and the
 * second row gets a grey background to set it apart from the first.
 */
package gui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import util.BaseDialog;

/**
 * Holds no state of its own; everything is built once in initUI.
 */
public class DialogAblaufInfo extends BaseDialog {

    /**
     * The size is set before centering so that setLocationRelativeTo works with the final 1000x600
     * dimensions.
     */
    public DialogAblaufInfo(Window owner) {
        super(owner, "Information zum Ablauf", true);
        setSize(1000, 600);
        setLocationRelativeTo(owner);
        initUI();
    }

    private void initUI() {
        // 20-pixel gaps separate the banner, the grid and the footnote.
        contentPanel.setLayout(new BorderLayout(20, 20));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
        
        // Erfolgsmeldung
        JPanel successPanel = createSuccessPanel();
        contentPanel.add(successPanel, BorderLayout.NORTH);
        
        // Kompakte Ablauf-Informationen
        JPanel hauptPanel = new JPanel(new GridLayout(2, 4, 20, 20));
        // GridLayout fills row by row in add order, so the first four boxes form the top row. With
        // rows fixed at 2, a ninth box would widen the grid to (9 + 2 - 1) / 2 = 5 columns instead
        // of adding a row.
        hauptPanel.setBorder(BorderFactory.createEmptyBorder(30, 0, 20, 0));

        // Erste Zeile
        hauptPanel.add(erzeugeInfoBox("Anlieferung", "Bis Sonntagabend", false));
        // Line breaks in the text become separate lines in the box's text area.
        hauptPanel.add(erzeugeInfoBox("Herstellung", "Pressen: Montag\nPasteurisieren: Dienstag", false));
        hauptPanel.add(erzeugeInfoBox("Abholung", "Ab Mittwochnachmittag*", false));
        hauptPanel.add(erzeugeInfoBox("Bezahlen", "- Bar\n- Twint\n- Auf Rechnung", false));
        
        // Zweite Zeile (grau hinterlegt)
        hauptPanel.add(erzeugeInfoBox("Anlieferung", "Bis Mittwochabend", true));
        // Passing true as the last argument gives this second row its grey background.
        hauptPanel.add(erzeugeInfoBox("Herstellung", "Pressen: Donnerstag\nPasteurisieren: Freitag", true));
        hauptPanel.add(erzeugeInfoBox("Abholung", "Ab Samstagnachmittag*", true));
        hauptPanel.add(erzeugeInfoBox("Wichtige Hinweise", "• Mindestmenge: 25 kg\n" +
                                                          "• Keine Voranmeldung nötig\n" +
                                                          "• Qualität liegt bei Ihnen", true));

        // Hinweis-Bereich
        JPanel hinweisPanel = new JPanel(new BorderLayout());
        hinweisPanel.setBackground(new Color(250, 250, 250));
        hinweisPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
            BorderFactory.createEmptyBorder(15, 20, 15, 20)
        ));
        
        // The asterisk ties this footnote to the pickup boxes that carry one.
        JLabel hinweis = new JLabel("* Trauben und Spezialsäfte können sich verzögern – wird jedoch kommuniziert.");
        hinweis.setHorizontalAlignment(SwingConstants.CENTER);
        hinweis.setFont(hinweis.getFont().deriveFont(Font.ITALIC, 13f));
        hinweis.setForeground(new Color(100, 100, 100));
        hinweisPanel.add(hinweis, BorderLayout.CENTER);

        contentPanel.add(hauptPanel, BorderLayout.CENTER);
        contentPanel.add(hinweisPanel, BorderLayout.SOUTH);
    }
    
    private JPanel createSuccessPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // Light green fill with a 3-pixel dark green border; the inner 25/30-pixel padding keeps
        // the text off the border.
        panel.setBackground(new Color(240, 255, 240));
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0, 150, 0), 3),
            BorderFactory.createEmptyBorder(25, 30, 25, 30)
        ));
        
        // Haupttitel mit größerem Erfolgstext
        JLabel successLabel = new JLabel("Auftrag erfolgreich erfasst!");
        successLabel.setFont(successLabel.getFont().deriveFont(Font.BOLD, 22f));
        successLabel.setForeground(new Color(0, 120, 0));
        successLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        // Untertitel mit mehr Kontext
        JLabel infoLabel = new JLabel("Ihr Auftrag wurde im System gespeichert. Hier erfahren Sie, wie es weitergeht:");
        infoLabel.setFont(infoLabel.getFont().deriveFont(Font.PLAIN, 16f));
        infoLabel.setForeground(new Color(0, 120, 0));
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        infoLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        
        JPanel textPanel = new JPanel(new BorderLayout());
        // Transparent so the green panel background shows behind both labels.
        textPanel.setOpaque(false);
        textPanel.add(successLabel, BorderLayout.NORTH);
        textPanel.add(infoLabel, BorderLayout.SOUTH);
        panel.add(textPanel, BorderLayout.CENTER);
        
        return panel;
    }

    /**
     * Builds one bordered box with a bold, centered title above a read-only text area; grau picks
     * a 245 grey background instead of white.
     */
    private JPanel erzeugeInfoBox(String titel, String text, boolean grau) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(180, 180, 180), 2),
            BorderFactory.createEmptyBorder(15, 15, 15, 15)
        ));
        panel.setBackground(grau ? new Color(245, 245, 245) : Color.WHITE);

        // Titel
        JLabel titleLabel = new JLabel(titel);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
        titleLabel.setForeground(new Color(60, 60, 60));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        // Text-Bereich
        JTextArea area = new JTextArea(text);
        area.setFont(area.getFont().deriveFont(Font.PLAIN, 15f));
        area.setEditable(false);
        // Not opaque, so the box's white or grey background shows through; line and word wrapping
        // keep long entries inside the column width.
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        area.setForeground(new Color(80, 80, 80));
        
        // Zusammenfügen
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setOpaque(false);
        contentPanel.add(titleLabel, BorderLayout.NORTH);
        contentPanel.add(area, BorderLayout.CENTER);
        
        panel.add(contentPanel, BorderLayout.CENTER);
        return panel;
    }
}
