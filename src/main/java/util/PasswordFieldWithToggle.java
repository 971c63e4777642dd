package util;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.Timer;

/**
 * JPasswordField mit Toggle-Button zum Anzeigen/Verbergen des Passworts
 * 
 * Bietet eine benutzerfreundliche Passwort-Eingabe mit:
 * - Toggle-Button zum Anzeigen/Verbergen
 * - Temporäres Anzeigen während der Eingabe
 * - Config-basierte gleichmäßige Größe und Schriftart
 */
public class PasswordFieldWithToggle extends JPanel {

    // Komponenten
    private JPasswordField passwordField;
    private JButton toggleButton;
    /**
     * Tracks only the manual toggle. The temporary reveal while typing leaves it false, which lets
     * the timer and setEchoChar tell a manual reveal from an automatic one.
     */
    private boolean passwordVisible = false;
    private Timer showPasswordTimer;
    /**
     * In milliseconds. Each typed character restarts this window, so text stays readable until one
     * second after the last keystroke.
     */
    private static final int SHOW_PASSWORD_DURATION = 1000; // 1 Sekunde anzeigen während Eingabe

    /**
     * Konstruktor für PasswordFieldWithToggle
     * 
     * @param columns Anzahl der Spalten für das Eingabefeld
     */
    public PasswordFieldWithToggle(int columns) {
        this(columns, null);
    }

    /**
     * Konstruktor für PasswordFieldWithToggle mit Standardtext
     * 
     * @param columns Anzahl der Spalten für das Eingabefeld
     * @param initialValue Initialer Text (optional)
     */
    public PasswordFieldWithToggle(int columns, String initialValue) {
        super(new BorderLayout());
        setOpaque(false);
        
        // Passwort-Feld verwenden
        passwordField = new JPasswordField(columns);
        // A null or empty value skips setText and leaves the field empty.
        if (initialValue != null && !initialValue.isEmpty()) {
            passwordField.setText(initialValue);
        }
        // The font must be set before createToggleButton, because the button takes its height from
        // the field's preferred height.
        passwordField.setFont(Config.getAppTextFont());
        
        // Toggle-Button erstellen
        toggleButton = createToggleButton();
        
        // Layout zusammensetzen
        JPanel fieldPanel = new JPanel(new BorderLayout());
        fieldPanel.setOpaque(false);
        fieldPanel.add(passwordField, BorderLayout.CENTER);
        fieldPanel.add(toggleButton, BorderLayout.EAST);
        
        add(fieldPanel, BorderLayout.CENTER);
        
        // Event-Listener für automatisches temporäres Anzeigen
        setupTypingListener();
    }
    
    /**
     * Setzt die Größe basierend auf Config-Werten
     * 
     * @param width Breite des Feldes
     * @param height Höhe des Feldes
     */
    public void applyConfigSize(int width, int height) {
        // The field width has a floor of 100. For a width of 120 that gives a 100 field plus a 30
        // button, 130 in total.
        int buttonWidth = 30;
        Dimension panelSize = new Dimension(width, height);
        Dimension fieldSize = new Dimension(Math.max(width - buttonWidth, 100), height);
        
        // This calls the overridden setPreferredSize, which sizes the field to width minus 35.
        // Lines 97 to 99 run afterwards and replace that with fieldSize, so this order matters.
        this.setPreferredSize(panelSize);
        this.setMinimumSize(panelSize);
        this.setMaximumSize(panelSize);
        
        passwordField.setPreferredSize(fieldSize);
        passwordField.setMinimumSize(fieldSize);
        passwordField.setMaximumSize(fieldSize);
    }
    
    /**
     * Erstellt den Toggle-Button zum Anzeigen/Verbergen
     */
    private JButton createToggleButton() {
        JButton button = new JButton();
        // The height is read once here. Later font or size changes on the field do not resize the
        // button.
        button.setPreferredSize(new Dimension(30, passwordField.getPreferredSize().height));
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        // passwordVisible is still false here, so the button starts with the open-eye icon and
        // gets no tooltip until the first toggle.
        updateToggleButtonIcon(button);
        
        button.addActionListener(e -> togglePasswordVisibility());
        
        return button;
    }
    
    /**
     * Aktualisiert das Icon des Toggle-Buttons
     */
    private void updateToggleButtonIcon(JButton button) {
        javax.swing.ImageIcon icon = null;
        if (passwordVisible) {
            // Augen geschlossen Icon anzeigen
            icon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/augen-gekreuzt.svg", 16);
        } else {
            // Augen offen Icon anzeigen
            icon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/eye.svg", 16);
        }
        // When SvgLoader returns null, a text glyph is shown instead and the icon property is left
        // as it was.
        if (icon != null) {
            button.setIcon(icon);
        } else {
            // Fallback: Text falls Icon nicht geladen werden kann
            button.setText(passwordVisible ? "\ud83d\udc41\u200d\ud83d\udde8" : "\ud83d\udc41");
        }
    }
    
    /**
     * Schaltet die Sichtbarkeit des Passworts um
     */
    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        
        if (passwordVisible) {
            // An echo char of 0 makes JPasswordField show the text unmasked.
            passwordField.setEchoChar((char) 0); // Passwort anzeigen
            toggleButton.setToolTipText("Passwort verbergen");
        } else {
            passwordField.setEchoChar('•'); // Passwort verbergen
            toggleButton.setToolTipText("Passwort anzeigen");
        }
        
        updateToggleButtonIcon(toggleButton);
        // If the click moved focus to the button, this fires focusGained. With text present, the
        // text then shows again for SHOW_PASSWORD_DURATION even right after hiding.
        passwordField.requestFocus();
    }
    
    /**
     * Richtet den Listener ein, der das Passwort während der Eingabe
     * für 1 Sekunde temporär anzeigt
     */
    private void setupTypingListener() {
        // Listener für KeyEvents, um bei Eingabe Passwort temporär anzuzeigen
        passwordField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // keyTyped fires only for characters, not for keys such as arrows or Shift.
                showPasswordTemporarily();
            }
        });
        
        // Auch bei Fokus erhalten anzeigen
        passwordField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Wenn bereits Text vorhanden ist, kurz anzeigen
                if (passwordField.getPassword().length > 0) {
                    // An empty field leaves the mask unchanged on focus.
                    showPasswordTemporarily();
                }
            }
        });
    }
    
    /**
     * Zeigt das Passwort für SHOW_PASSWORD_DURATION Millisekunden an
     */
    private void showPasswordTemporarily() {
        // Vorherigen Timer stoppen, falls vorhanden
        if (showPasswordTimer != null && showPasswordTimer.isRunning()) {
            // Stopped so that an older timer cannot re-mask the text partway through the new
            // window.
            showPasswordTimer.stop();
        }
        
        // Passwort anzeigen
        passwordField.setEchoChar((char) 0);
        
        // Timer starten, um Passwort nach kurzer Zeit wieder zu verbergen
        showPasswordTimer = new Timer(SHOW_PASSWORD_DURATION, e -> {
            // Nur verbergen, wenn nicht manuell sichtbar gemacht wurde
            if (!passwordVisible) {
                // The Swing Timer fires on the event dispatch thread. While the user has chosen to
                // show the text, the mask stays off.
                passwordField.setEchoChar('•');
            }
            // The lambda reads the field, which holds this timer, because any older one was
            // stopped before it was replaced.
            showPasswordTimer.stop();
        });
        // Single shot: one hide per reveal.
        showPasswordTimer.setRepeats(false);
        showPasswordTimer.start();
    }
    
    /**
     * Getter für das Passwort (als Char-Array)
     */
    public char[] getPassword() {
        return passwordField.getPassword();
    }
    
    /**
     * Setter für den Text
     */
    public void setText(String text) {
        passwordField.setText(text);
    }
    
    /**
     * Setzt die Editierbarkeit des Feldes
     */
    public void setEditable(boolean editable) {
        passwordField.setEditable(editable);
        if (!editable) {
            // Only the non-editable case sets a background; passing true keeps whatever background
            // is current.
            passwordField.setBackground(new Color(245, 245, 245));
        }
    }
    
    /**
     * Getter für den Text (als String) - für Kompatibilität
     */
    public String getText() {
        // Builds a new String on each call.
        return new String(passwordField.getPassword());
    }
    
    /**
     * Getter für das innere JPasswordField (für Event-Listener)
     */
    public JPasswordField getPasswordField() {
        return passwordField;
    }
    
    /**
     * Setzt das Echo-Zeichen für das innere JPasswordField,
     * solange das Passwort nicht manuell sichtbar gemacht wurde
     * 
     * @param c Echo-Zeichen (0 für Anzeigen, '•' für Verbergen)
     */
    public void setEchoChar(char c) {
        // Ignored while manually visible, so callers cannot mask text the user chose to show. The
        // value is not stored and is not applied when the user toggles back.
        if (!passwordVisible) {
            passwordField.setEchoChar(c);
        }
    }
    
    /**
     * Gibt das aktuelle Echo-Zeichen zurück
     * 
     * @return Echo-Zeichen (0 wenn Text sichtbar, '•' wenn verbergen)
     */
    public char getEchoChar() {
        return passwordField.getEchoChar();
    }
    
    /**
     * Setzt die Schriftart für das Feld
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // JPanel's constructor installs look-and-feel defaults, which can call setFont before
        // passwordField is assigned. The null check covers that.
        if (passwordField != null) {
            passwordField.setFont(font);
        }
    }
    
    /**
     * Setzt die bevorzugte Größe für das Feld
     */
    @Override
    public void setPreferredSize(Dimension size) {
        super.setPreferredSize(size);
        // The null check covers calls before the field exists. The field gets the width minus 35,
        // for example 200 gives 165.
        if (passwordField != null) {
            // Button-Breite abgezogen, damit Gesamtbreite stimmt
            passwordField.setPreferredSize(new Dimension(size.width - 35, size.height));
        }
    }
    
    /**
     * Fügt einen ActionListener hinzu
     */
    public void addActionListener(ActionListener listener) {
        passwordField.addActionListener(listener);
    }
    
    /**
     * Fügt einen KeyListener hinzu
     */
    @Override
    public void addKeyListener(KeyListener listener) {
        // Listeners go to the inner field, so they receive typing events. The panel itself
        // registers none.
        passwordField.addKeyListener(listener);
    }
    
    /**
     * Fügt einen FocusListener hinzu
     */
    @Override
    public void addFocusListener(FocusListener listener) {
        passwordField.addFocusListener(listener);
    }
    
    /**
     * Setzt den Focus
     */
    @Override
    public void requestFocus() {
        passwordField.requestFocus();
    }
    
    /**
     * Setzt Tooltip
     */
    @Override
    public void setToolTipText(String text) {
        // Sets the tooltip on the field only; the toggle button keeps its own.
        passwordField.setToolTipText(text);
    }
    
    /**
     * Überschreibt setEnabled um Felder auch zu aktivieren/deaktivieren
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        // toggleButton is assigned in the constructor, so this relies on construction having
        // finished.
        toggleButton.setEnabled(enabled);
    }
    
    /**
     * Gibt das Document des JPasswordField zurück (für DocumentListener)
     */
    public javax.swing.text.Document getDocument() {
        return passwordField.getDocument();
    }
}
