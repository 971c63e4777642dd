package gui.component;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Hilfsklasse zur Integration der VirtualKeyboard-Komponente in bestehende Oberflächen.
 * Registrierte Textkomponenten blenden die Tastatur bei Fokuserhalt automatisch ein.
 */
public class VirtualKeyboardIntegration {
    
    // =======================================================================
    // INSTANZ-VARIABLEN
    // =======================================================================
    
    private VirtualKeyboard virtualKeyboard;
    private JPanel keyboardContainer;
    private List<JComponent> registeredComponents;
    private boolean autoShowKeyboard = true;
    
    // =======================================================================
    // KONSTRUKTOR
    // =======================================================================
    
    /**
     * Initialisiert die VirtualKeyboardIntegration
     */
    public VirtualKeyboardIntegration() {
        this.virtualKeyboard = new VirtualKeyboard();
        this.registeredComponents = new ArrayList<>();
        setupKeyboardContainer();
    }
    
    // =======================================================================
    // INITIALISIERUNG
    // =======================================================================
    
    /**
     * Richtet den Container für die Tastatur ein
     */
    private void setupKeyboardContainer() {
        keyboardContainer = new JPanel(new BorderLayout());
        keyboardContainer.add(virtualKeyboard, BorderLayout.CENTER);
        // Starts hidden. Only showKeyboard, or a focus event on a registered component, makes it
        // visible.
        keyboardContainer.setVisible(false); // Initially hidden
    }
    
    // =======================================================================
    // KOMPONENTEN-REGISTRIERUNG
    // =======================================================================
    
    /**
     * Registriert eine Komponente für automatische Tastatur-Verwaltung
     * @param component Die zu registrierende Komponente
     */
    public void registerComponent(JComponent component) {
        if (component instanceof JTextField || component instanceof JTextArea) {
            registeredComponents.add(component);
            
            // Fokus-Listener hinzufügen
            component.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    // The flag is read at focus time, so setAutoShowKeyboard also affects
                    // components registered earlier. While it is false, the target is not updated
                    // either.
                    if (autoShowKeyboard) {
                        virtualKeyboard.setTarget(component);
                        showKeyboard();
                    }
                }
                
                @Override
                public void focusLost(FocusEvent e) {
                }
            });
        }
    }
    
    /**
     * Registriert mehrere Komponenten
     * @param components Die zu registrierenden Komponenten
     */
    public void registerComponents(JComponent... components) {
        // Null elements fail the instanceof check and are skipped. A call without arguments
        // registers nothing.
        for (JComponent component : components) {
            registerComponent(component);
        }
    }
    
    // =======================================================================
    // TASTATUR-STEUERUNG
    // =======================================================================
    
    /**
     * Zeigt die virtuelle Tastatur an
     */
    public void showKeyboard() {
        // The keyboard and its container are always switched together, so the container's
        // visibility can serve as the state in toggleKeyboard.
        virtualKeyboard.showKeyboard();
        keyboardContainer.setVisible(true);
    }
    
    /**
     * Versteckt die virtuelle Tastatur
     */
    public void hideKeyboard() {
        virtualKeyboard.hideKeyboard();
        keyboardContainer.setVisible(false);
    }
    
    /**
     * Schaltet die Tastatur ein/aus
     */
    public void toggleKeyboard() {
        // Decides by the container's visibility, not by the keyboard's own isKeyboardVisible().
        if (keyboardContainer.isVisible()) {
            hideKeyboard();
        } else {
            showKeyboard();
        }
    }
    
    // =======================================================================
    // GETTER/SETTER
    // =======================================================================
    
    /**
     * Gibt den Tastatur-Container zurück
     * @return Der Tastatur-Container
     */
    public JPanel getKeyboardContainer() {
        return keyboardContainer;
    }
    
    /**
     * Gibt die virtuelle Tastatur zurück
     * @return Die virtuelle Tastatur
     */
    public VirtualKeyboard getVirtualKeyboard() {
        return virtualKeyboard;
    }
    
    /**
     * Setzt ob die Tastatur automatisch angezeigt werden soll
     * @param autoShow true für automatische Anzeige
     */
    public void setAutoShowKeyboard(boolean autoShow) {
        this.autoShowKeyboard = autoShow;
    }
    
    /**
     * Prüft ob die Tastatur automatisch angezeigt wird
     * @return true wenn automatische Anzeige aktiviert ist
     */
    public boolean isAutoShowKeyboard() {
        return autoShowKeyboard;
    }
    
    // =======================================================================
    // UTILITY-METHODEN
    // =======================================================================
    
    /**
     * Erstellt einen Button zum Ein-/Ausschalten der Tastatur
     * @return Der Toggle-Button
     */
    public JButton createToggleButton() {
        // Each call creates a new button with its own listener. All such buttons act on this same
        // keyboard.
        JButton toggleButton = new JButton("Tastatur ein-/ausblenden");
        toggleButton.addActionListener(e -> toggleKeyboard());
        return toggleButton;
    }
    
    /**
     * Erstellt einen Button zum Anzeigen der Tastatur
     * @return Der Show-Button
     */
    public JButton createShowButton() {
        JButton showButton = new JButton("Tastatur anzeigen");
        showButton.addActionListener(e -> showKeyboard());
        return showButton;
    }
    
    /**
     * Erstellt einen Button zum Verstecken der Tastatur
     * @return Der Hide-Button
     */
    public JButton createHideButton() {
        JButton hideButton = new JButton("Tastatur verstecken");
        hideButton.addActionListener(e -> hideKeyboard());
        return hideButton;
    }
    
    /**
     * Leert die Liste der registrierten Komponenten (bereits angehängte Fokus-Listener bleiben bestehen)
     */
    public void clearRegisteredComponents() {
        registeredComponents.clear();
    }
    
    /**
     * Gibt die Anzahl der registrierten Komponenten zurück
     * @return Anzahl der registrierten Komponenten
     */
    public int getRegisteredComponentCount() {
        return registeredComponents.size();
    }
}
