/*
 * Asks for a phone number or e-mail address, validates it, checks that the matching verification
 * channel and an internet connection are available, then runs VerificationDialog. Only a
 * successful verification marks the search as done and stores the trimmed contact; cancelling or
 * failing leaves both results at their defaults. Callers construct the dialog, show it (it is
 * modal, so showing blocks), then read wurdeSucheDurchgefuehrt and getEingegebenerContact. The
 * wording of labels and messages follows which channels are configured.
 */
package gui.dialog;

import core.Config;
import core.ConnectionManager;
import core.ExternalServicesConfig;
import core.InputValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import util.UIUtils;

public class VerifizierteSucheDialog extends JDialog {
    private JTextField tfContact;
    /**
     * Stays false until verification succeeds; cancelling or closing the window leaves it false.
     */
    private boolean sucheDurchgefuehrt = false;
    /**
     * Null unless verification succeeded, then the trimmed input that was verified.
     */
    private String eingegebenerContact = null;
    /**
     * Also raises the dialog height from 300 to 380 so the extra help text fits.
     */
    private boolean guidedMode;
    
    /**
     * No prefill and no guided mode.
     */
    public VerifizierteSucheDialog(Frame parent) {
        this(parent, null, false);
    }
    
    /**
     * Prefill without guided mode.
     */
    public VerifizierteSucheDialog(Frame parent, String prefillContact) {
        this(parent, prefillContact, false);
    }
    
    /**
     * @param guidedMode wenn {@code true}, zeigt der Dialog einen zus&auml;tzlichen
     *        Hilfetext und reicht den gef&uuml;hrten Modus an den
     *        Verifizierungsdialog weiter.
     */
    public VerifizierteSucheDialog(Frame parent, String prefillContact, boolean guidedMode) {
        super(parent, "Verifizierte Suche", true);
        this.guidedMode = guidedMode;
        // Fixed size and no resizing, so the layout is sized for these two heights only.
        setSize(500, guidedMode ? 380 : 300);
        setLocationRelativeTo(parent);
        setResizable(false);
        
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.setBackground(Config.getAppContentBgColor());
        
        // Prüfe verfügbare Verifizierungsmethoden
        boolean smsAvailable = ExternalServicesConfig.isASPSMSEnabled() && 
                              ExternalServicesConfig.isSMSVerificationAvailable();
        boolean emailAvailable = ExternalServicesConfig.isSMTPEnabled() && 
                                 ExternalServicesConfig.isEmailVerificationEnabled();
        
        // Nachrichtentext dynamisch basierend auf verfügbaren Methoden
        String beschreibungText;
        String labelText;
        // When neither channel is available, the phone wording is used as the fallback.
        if (smsAvailable && emailAvailable) {
            beschreibungText = "Geben Sie eine E-Mail-Adresse oder Telefonnummer ein:";
            labelText = "Telefon/E-Mail:";
        } else if (emailAvailable) {
            beschreibungText = "Geben Sie eine E-Mail-Adresse ein:";
            labelText = "E-Mail:";
        } else {
            beschreibungText = "Geben Sie eine Telefonnummer ein:";
            labelText = "Telefon:";
        }
        
        JPanel northPanel = new JPanel();
        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
        northPanel.setBackground(Config.getAppContentBgColor());
        
        // The help text is added above the description only in guided mode, matching the taller
        // dialog height.
        if (guidedMode) {
            JLabel helpLabel = new JLabel(
                "<html><div style='text-align:center;color:#555555;padding:5px;'>"
                + "Geben Sie hier Ihre Telefonnummer oder E-Mail-Adresse ein, mit der Sie bei uns registriert sind. "
                + "Wir suchen dann Ihren Eintrag im System und senden Ihnen einen Best\u00e4tigungscode."
                + "</div></html>");
            helpLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
            helpLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            northPanel.add(helpLabel);
            northPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        }
        
        JLabel beschreibung = new JLabel(beschreibungText);
        beschreibung.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        beschreibung.setForeground(Config.getAppTextColor());
        beschreibung.setAlignmentX(Component.LEFT_ALIGNMENT);
        northPanel.add(beschreibung);
        
        mainPanel.add(northPanel, BorderLayout.NORTH);
        
        JPanel inputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
        inputPanel.setBackground(Config.getAppContentBgColor());
        
        JLabel lblContact = new JLabel(labelText);
        lblContact.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        inputPanel.add(lblContact);
        
        // Column count and preferred size both set; the preferred size governs the width inside
        // the FlowLayout.
        tfContact = new JTextField(25);
        tfContact.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        tfContact.setPreferredSize(new Dimension(300, 30));
        // Vorbelegen mit dem übergebenen Kontakt
        if (prefillContact != null && !prefillContact.trim().isEmpty()) {
            tfContact.setText(prefillContact.trim());
        }
        inputPanel.add(tfContact);
        
        mainPanel.add(inputPanel, BorderLayout.CENTER);
        
        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttonPanel.setBackground(Config.getAppContentBgColor());
        
        JButton btnAbbrechen = new JButton("Abbrechen");
        btnAbbrechen.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        // Explicitly resets the flag, so cancelling after an earlier failed attempt still reports
        // no search.
        btnAbbrechen.addActionListener(e -> {
            sucheDurchgefuehrt = false;
            dispose();
        });
        buttonPanel.add(btnAbbrechen);
        
        JButton btnSuchen = new JButton("Suchen");
        btnSuchen.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        btnSuchen.setBackground(Config.getAppButtonThemeColor());
        btnSuchen.setForeground(Color.WHITE);
        btnSuchen.setPreferredSize(new Dimension(120, 35));
        // Runs the checks in order and returns at the first failure, keeping the dialog open for
        // another try.
        btnSuchen.addActionListener(e -> {
            String contact = tfContact.getText().trim();
            if (contact.isEmpty()) {
                String requiredMsg;
                // Same three-way wording as the label, chosen from the availability flags captured
                // above.
                if (smsAvailable && emailAvailable) {
                    requiredMsg = "Bitte geben Sie eine E-Mail-Adresse oder Telefonnummer ein.";
                } else if (emailAvailable) {
                    requiredMsg = "Bitte geben Sie eine E-Mail-Adresse ein.";
                } else {
                    requiredMsg = "Bitte geben Sie eine Telefonnummer ein.";
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    requiredMsg,
                    "Ung\u00fcltige Eingabe", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // Validiere Eingabe
            boolean isEmail = InputValidator.isValidEmail(contact);
            boolean isPhone = InputValidator.isValidPhone(contact);
            
            if (!isEmail && !isPhone) {
                String invalidMsg;
                if (smsAvailable && emailAvailable) {
                    invalidMsg = "Bitte geben Sie eine g\u00fcltige E-Mail-Adresse oder Telefonnummer ein.";
                } else if (emailAvailable) {
                    invalidMsg = "Bitte geben Sie eine g\u00fcltige E-Mail-Adresse ein.";
                } else {
                    invalidMsg = "Bitte geben Sie eine g\u00fcltige Telefonnummer ein.";
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    invalidMsg,
                    "Ung\u00fcltige Eingabe", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // Prüfe ob Verifizierung für diesen Kontakttyp verfügbar ist
            String verificationType = isEmail ? "EMAIL" : "SMS";
            if ("EMAIL".equals(verificationType) && !ExternalServicesConfig.isEmailVerificationEnabled()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "E-Mail-Verifizierung ist nicht aktiviert.",
                    "Verifizierung nicht verf\u00fcgbar", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if ("SMS".equals(verificationType) && !ExternalServicesConfig.isSMSVerificationAvailable()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "SMS-Verifizierung ist nicht aktiviert.",
                    "Verifizierung nicht verf\u00fcgbar", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Internet is checked last, so empty or malformed input is reported even while
            // offline.
            if (!ConnectionManager.isInternetAvailable()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Verifizierung ist ohne Internetverbindung nicht verf\u00fcgbar.",
                    "Keine Internetverbindung", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // Öffne Verifizierungsdialog
            JFrame parentFrame = (JFrame) SwingUtilities.getWindowAncestor(this);
            if (parentFrame == null) {
                parentFrame = (JFrame) parent;
            }
            
            // The guided mode chosen for this dialog is passed on to the verification dialog.
            boolean verified = gui.dialog.VerificationDialog.showVerificationDialog(
                parentFrame, contact, false, false, guidedMode, true
            );
            
            // On failure only a message is shown; the dialog stays open and the result fields keep
            // their values.
            if (verified) {
                sucheDurchgefuehrt = true;
                eingegebenerContact = contact;
                dispose();
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Verifizierung wurde abgebrochen oder fehlgeschlagen.",
                    "Verifizierung fehlgeschlagen", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        buttonPanel.add(btnSuchen);
        
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        add(mainPanel);
        
        // Enter-Taste löst die Suche aus
        getRootPane().setDefaultButton(btnSuchen);
    }
    
    /**
     * True only after a successful verification; read it after the modal dialog has closed.
     */
    public boolean wurdeSucheDurchgefuehrt() {
        return sucheDurchgefuehrt;
    }
    
    /**
     * Null unless wurdeSucheDurchgefuehrt returns true.
     */
    public String getEingegebenerContact() {
        return eingegebenerContact;
    }
    
}
