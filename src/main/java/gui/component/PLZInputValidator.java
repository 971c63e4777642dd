package gui.component;

import core.DataValidator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import util.LogManager;

/**
 * Spezialisierte Eingabevalidierung für PLZ-Felder
 * Verhindert Eingabe von Text statt Zahlen direkt bei der Eingabe
 */
public class PLZInputValidator {
    
    /**
     * The single shared logger for every field and the test routine this class creates.
     */
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Erstellt ein PLZ-Textfeld mit Eingabevalidierung
     * @param labelText Label-Text für das Feld
     * @return Konfiguriertes JTextField mit PLZ-Validierung
     */
    public static JTextField createPLZTextField(String labelText) {
        JTextField textField = new JTextField(10);
        
        // Setze benutzerdefiniertes Document, das nur Ziffern annimmt
        textField.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                // A null string inserts nothing and raises no error.
                if (str == null) {
                    return;
                }
                // The whole inserted string is checked at once: one non-digit rejects the entire
                // paste, not just that character. Java's \d matches only 0-9 by default. Length is
                // not limited here; only validatePLZ checks it.
                if (str.matches("\\d*")) {
                    super.insertString(offs, str, a);
                } else {
                    // The dialog is queued with invokeLater, so this insert returns first and the
                    // field keeps its previous text.
                    showPLZError("Nur Zahlen erlaubt!");
                    logger.logWarning("PLZ-Eingabe verweigert: '" + str
                            + "' enthält nicht-numerische Zeichen");
                }
            }
        });
        
        // Setze Tooltip
        textField.setToolTipText("Nur Zahlen eingeben (z.B. 8173)");
        
        // Füge FocusListener für visuelle Validierung hinzu
        textField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // This is the only place a created field gets its full check and its green or red
                // border.
                validatePLZField(textField);
            }
        });
        
        return textField;
    }
    
    /**
     * Validiert ein PLZ-Feld und zeigt visuelles Feedback
     * @param textField Das zu validierende Textfeld
     * @return true wenn PLZ gültig ist, false sonst
     */
    public static boolean validatePLZField(JTextField textField) {
        String plz = textField.getText().trim();
        
        // An empty field counts as valid and leaves the border unchanged, so a border from an
        // earlier check stays.
        if (plz.isEmpty()) {
            // Leere Felder sind erlaubt
            return true;
        }
        
        try {
            // Only IllegalArgumentException marks an invalid value; any other exception reaches
            // the caller.
            DataValidator.validatePLZ(plz);
            
            // Grüne Umrandung bei gültiger PLZ
            textField.setBorder(BorderFactory.createLineBorder(Color.GREEN, 2));
            return true;
            
        } catch (IllegalArgumentException e) {
            // Rote Umrandung bei ungültiger PLZ
            textField.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
            showPLZError(e.getMessage());
            return false;
        }
    }
    
    /**
     * Zeigt eine detaillierte PLZ-Fehlermeldung
     * @param message Die Fehlermeldung
     */
    private static void showPLZError(String message) {
        // Deferred to the event thread so the calling insert or focus change finishes before the
        // modal dialog blocks.
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(
                null,
                "PLZ-FEHLER:\n\n" + message + "\n\nBitte geben Sie nur Zahlen ein (z.B. 8173).",
                "Ungültige PLZ",
                JOptionPane.ERROR_MESSAGE
            );
        });
    }
    
    /**
     * Erstellt ein vollständiges PLZ-Eingabefeld-Panel
     * @param labelText Label-Text
     * @return JPanel mit Label und PLZ-Textfeld
     */
    public static JPanel createPLZInputPanel(String labelText) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        JLabel label = new JLabel(labelText + ":");
        JTextField textField = createPLZTextField(labelText);
        
        panel.add(label);
        panel.add(textField);
        
        return panel;
    }
    
    /**
     * Validiert alle PLZ-Felder in einem Container
     * @param container Container mit PLZ-Feldern
     * @return true wenn alle PLZ-Felder gültig sind
     */
    public static boolean validateAllPLZFields(Container container) {
        boolean allValid = true;
        Component[] components = container.getComponents();
        
        for (Component comp : components) {
            // This test must come before the Container test: every Swing component is also a
            // Container, so a text field would otherwise be recursed into instead of validated.
            if (comp instanceof JTextField) {
                JTextField textField = (JTextField) comp;
                // Any JTextField in the tree is validated, not only fields from
                // createPLZTextField. There is no early exit, so every field gets its border even
                // after a failure.
                if (!validatePLZField(textField)) {
                    allValid = false;
                }
            } else if (comp instanceof Container) {
                // Rekursiv durch Unter-Container
                if (!validateAllPLZFields((Container) comp)) {
                    allValid = false;
                }
            }
        }
        
        return allValid;
    }
    
    /**
     * Test-Methode für PLZ-Eingabevalidierung
     */
    public static void testPLZValidation() {
        try {
            logger.logInfo("=== PLZ-Eingabevalidierung Test ===");
            
            // Gültige PLZ
            try {
                String validPLZ = "8173";
                DataValidator.validatePLZ(validPLZ);
                logger.logInfo("✅ Gültige PLZ validiert: '" + validPLZ + "'");
            } catch (IllegalArgumentException e) {
                logger.logError("❌ Gültige PLZ fehlgeschlagen", e);
            }
            
            // Ungültige PLZ (Text)
            try {
                String invalidPLZ = "Stadel b. Niederglatt";
                DataValidator.validatePLZ(invalidPLZ);
                // Reaching this line means the input was accepted. The exception only carries a
                // stack trace into the log.
                logger.logError("❌ Ungültige PLZ wurde akzeptiert", new Exception("Sollte Exception werfen"));
            } catch (IllegalArgumentException e) {
                logger.logInfo("✅ Ungültige PLZ korrekt abgelehnt: '" + e.getMessage() + "'");
            }
            
            // Ungültige PLZ (zu lang)
            try {
                // Eleven digits, expected to be rejected for length.
                String longPLZ = "12345678901";
                DataValidator.validatePLZ(longPLZ);
                logger.logError("❌ Zu lange PLZ wurde akzeptiert", new Exception("Sollte Exception werfen"));
            } catch (IllegalArgumentException e) {
                logger.logInfo("✅ Zu lange PLZ korrekt abgelehnt: '" + e.getMessage() + "'");
            }
            
            // Logged whenever no exception escapes the blocks above, whatever the individual
            // checks logged.
            logger.logInfo("=== PLZ-Eingabevalidierung Test erfolgreich ===");
            
        } catch (Exception e) {
            logger.logError("❌ PLZ-Eingabevalidierung Test fehlgeschlagen", e);
        }
    }
}
