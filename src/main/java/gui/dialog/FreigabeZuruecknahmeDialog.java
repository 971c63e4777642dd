/*
 * A modal dialog that records why the release of one production number is being withdrawn. The
 * user picks a reason from a fixed list and may add a free-text justification, which becomes
 * mandatory when "Sonstiges" is selected. The constructor builds the layout and wires the
 * listeners: combo changes relabel the text field, and OK runs validation and then a yes/no
 * confirmation before closing. Callers must invoke showDialog, which blocks and copies the inputs
 * into the result fields only after a confirmed close.
 */
package gui.dialog;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Timestamp;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import util.UIUtils;

/**
 * Dialog zur Erfassung von Grund und Begründung für Freigabe-Rücknahmen
 */
public class FreigabeZuruecknahmeDialog extends JDialog {
    /**
     * The result fields stay null until showDialog sees a confirmed close, so the getters return
     * null after a cancel.
     */
    private String grund;
    private String begruendung;
    private Timestamp datum;
    /**
     * Starts true so that closing the window without either button, which runs neither listener,
     * counts as a cancel.
     */
    private boolean cancelled = true;
    
    private JComboBox<String> grundComboBox;
    private JTextArea begruendungArea;
    private JLabel begruendungLabel;
    private long prodId;
    
    // Vordefinierte Gründe für Freigabe-Rücknahmen
    private static final String[] GRUENDE = {
        "Korrektur",
        "Rücknahme",
        "Sonstiges"
    };
    
    public FreigabeZuruecknahmeDialog(Frame parent, long prodId) {
        // Passing true makes the dialog modal, so setVisible in showDialog blocks until dispose is
        // called.
        super(parent, "Freigabe zurücknehmen", true);
        this.prodId = prodId;
        setSize(680, 480);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());
        
        // Hauptpanel
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        // Überschrift
        JLabel ueberschriftLabel = new JLabel("Freigabe zurücknehmen");
        ueberschriftLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 16f));
        ueberschriftLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        mainPanel.add(ueberschriftLabel, BorderLayout.NORTH);
        
        // Hauptinhalt
        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        
        // Produktionsnummer
        JPanel produktionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        produktionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        JLabel produktionsLabel = new JLabel("<html><b>Produktionsnummer:</b> " + prodId + "</html>");
        produktionsLabel.setFont(Config.getAppTextFont());
        produktionsPanel.add(produktionsLabel);
        contentPanel.add(produktionsPanel, BorderLayout.NORTH);
        
        // Warnung Panel
        JPanel warnungPanel = new JPanel(new BorderLayout());
        warnungPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Wichtig"),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));
        // The fixed 500px body width makes the HTML text wrap inside the 680-pixel dialog instead
        // of widening it.
        JLabel warnungLabel = new JLabel("<html><body style='width: 500px;'>"
            + "Diese Aktion wird in der Historie dokumentiert.<br>"
            + "Bitte geben Sie einen Grund an. Bei 'Sonstiges' ist eine Begründung Pflicht."
            + "</body></html>");
        warnungLabel.setFont(Config.getAppTextFont());
        warnungPanel.add(warnungLabel, BorderLayout.CENTER);
        
        // Kombiniere Produktionsnummer und Warnung
        JPanel topPanel = new JPanel(new BorderLayout(5, 5));
        // Adding produktionsPanel here removes it from contentPanel, since a Swing component has
        // only one parent. topPanel then takes over contentPanel's NORTH slot.
        topPanel.add(produktionsPanel, BorderLayout.NORTH);
        topPanel.add(warnungPanel, BorderLayout.CENTER);
        contentPanel.add(topPanel, BorderLayout.NORTH);
        
        // Eingabe-Formular
        JPanel formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        JLabel grundLabel = new JLabel("Grund *:");
        grundLabel.setFont(Config.getAppTextFont());
        formPanel.add(grundLabel, gbc);
        
        // The shared constraints object carries its values over, so column 1 is explicitly set to
        // stretch horizontally.
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        grundComboBox = new JComboBox<>(GRUENDE);
        grundComboBox.setFont(Config.getAppTextFont());
        grundComboBox.setSelectedIndex(0);
        grundComboBox.addActionListener(e -> updateBegruendungLabel());
        formPanel.add(grundComboBox, gbc);
        
        // Fill and weight are reset so the label column keeps its natural width and is not
        // stretched by the values left over from the combo box.
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        begruendungLabel = new JLabel("Begründung:");
        begruendungLabel.setFont(Config.getAppTextFont());
        formPanel.add(begruendungLabel, gbc);
        
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 0;  // Keine vertikale Vergrößerung
        begruendungArea = new JTextArea(2, 30);
        begruendungArea.setFont(Config.getAppTextFont());
        begruendungArea.setLineWrap(true);
        begruendungArea.setWrapStyleWord(true);
        JScrollPane begruendungScroll = new JScrollPane(begruendungArea);
        begruendungScroll.setBorder(BorderFactory.createLoweredBevelBorder());
        // A preferred width of 0 leaves the width to the HORIZONTAL fill, and a height of 50 shows
        // about two text rows.
        begruendungScroll.setPreferredSize(new Dimension(0, 50));
        formPanel.add(begruendungScroll, gbc);
        
        contentPanel.add(formPanel, BorderLayout.CENTER);
        
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        
        // Button-Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        JButton okButton = UIUtils.createStandardAdminButton("OK", 120);
        // Invalid input leaves the dialog open after a warning. Only a YES answer in the
        // confirmation marks the dialog as confirmed and closes it.
        okButton.addActionListener(e -> {
            if (validiereEingabe()) {
                int choice = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                    "Möchten Sie die Freigabe wirklich zurücknehmen?\n\n"
                    + "Diese Aktion wird in der Historie dokumentiert und ist nicht löschbar.",
                    "Freigabe-Rücknahme bestätigen",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                // Answering No or closing the confirmation leaves the dialog open with the input
                // intact.
                if (choice == JOptionPane.YES_OPTION) {
                    cancelled = false;
                    dispose();
                }
            }
        });
        JButton cancelButton = UIUtils.createCloseButton("Abbrechen", 140);
        cancelButton.addActionListener(e -> {
            // The flag is set explicitly, even though it starts true, so Abbrechen always ends as
            // a cancel.
            cancelled = true;
            dispose();
        });
        buttonPanel.add(cancelButton);
        buttonPanel.add(okButton);
        UIUtils.applyStandardAdminDialogFooterStyle(buttonPanel);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        add(mainPanel);
        // Pressing Enter triggers OK and therefore runs the same validation and confirmation.
        getRootPane().setDefaultButton(okButton);
        
        // Initial-Update des Labels
        updateBegruendungLabel();
    }
    
    /**
     * Aktualisiert das Begründungs-Label basierend auf der ausgewählten Kategorie
     */
    private void updateBegruendungLabel() {
        String selectedGrund = (String) grundComboBox.getSelectedItem();
        // The comparison must match the GRUENDE entry exactly; renaming that entry silently
        // disables the asterisk.
        if ("Sonstiges".equals(selectedGrund)) {
            begruendungLabel.setText("Begründung *:");
        } else {
            begruendungLabel.setText("Begründung:");
        }
        // Repaint um die Änderung zu zeigen
        begruendungLabel.revalidate();
        // Only the label text changes, so revalidate and repaint refresh its size and display.
        begruendungLabel.repaint();
    }
    
    /**
     * Validiert die Eingabe
     */
    private boolean validiereEingabe() {
        // Grund ist immer Pflicht
        if (grundComboBox.getSelectedItem() == null 
            || grundComboBox.getSelectedItem().toString().trim().isEmpty()) {
            // Catches a missing or blank selection before the justification check, which calls
            // toString on the selected item.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte wählen Sie einen Grund aus.",
                "Validierungsfehler",
                JOptionPane.WARNING_MESSAGE);
            return false;
        }
        
        // Bei "Sonstiges" ist Begründung Pflicht
        String selectedGrund = grundComboBox.getSelectedItem().toString();
        if ("Sonstiges".equals(selectedGrund)) {
            // The text is trimmed, so input made only of spaces or line breaks counts as empty.
            String begruendungText = begruendungArea.getText().trim();
            if (begruendungText.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bei 'Sonstiges' ist eine Begründung Pflicht.",
                    "Validierungsfehler",
                    JOptionPane.WARNING_MESSAGE);
                // Focus moves to the text area so the user can type the required justification
                // directly.
                begruendungArea.requestFocus();
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Gibt zurück, ob der Dialog abgebrochen wurde
     */
    public boolean isCancelled() {
        // True unless OK was confirmed. It is meaningful after showDialog has returned.
        return cancelled;
    }
    
    /**
     * Gibt den Grund zurück
     */
    public String getGrund() {
        return grund;
    }
    
    /**
     * Gibt die Begründung zurück (optional)
     */
    public String getBegruendung() {
        return begruendung;
    }
    
    /**
     * Gibt das Datum zurück
     */
    public Timestamp getDatum() {
        return datum;
    }
    
    /**
     * Zeigt den Dialog an und gibt true zurück wenn OK geklickt wurde
     */
    public boolean showDialog() {
        // Blocks here because the dialog is modal. The widgets keep their contents after dispose,
        // so they can still be read below.
        setVisible(true);
        if (!cancelled) {
            grund = grundComboBox.getSelectedItem().toString();
            // The justification is kept for any reason, not only "Sonstiges", and is stored
            // trimmed.
            begruendung = begruendungArea.getText().trim();
            // Blank input is stored as null rather than an empty string, so for example "  "
            // yields null.
            if (begruendung.isEmpty()) {
                begruendung = null;
            }
            // The timestamp marks the moment of confirmation, not the moment the dialog was
            // opened.
            datum = new Timestamp(System.currentTimeMillis());
        }
        // Returns the same value that isCancelled would report negated, so callers can use either.
        return !cancelled;
    }
}
