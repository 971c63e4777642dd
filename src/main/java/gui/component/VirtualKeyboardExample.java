/*
 * Demonstrates a VirtualKeyboard driven by focus: two text fields and a wrapping text area each
 * set themselves as the keyboard's target when focused, and open it if it is hidden. The keyboard
 * sits in a 300 px high panel at the bottom of a BorderLayout, with the inputs in the center. A
 * button toggles the keyboard and relabels itself, and focus on the panel itself hides the
 * keyboard. main shows the panel in an 800×600 frame.
 */
package gui.component;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Beispiel für die Verwendung der VirtualKeyboard-Komponente
 */
public class VirtualKeyboardExample extends JPanel {
    
    /**
     * These fields are created in initializeComponents and then used by both setupLayout and the
     * focus and action listeners.
     */
    private VirtualKeyboard virtualKeyboard;
    private JTextField textField1;
    private JTextField textField2;
    private JTextArea textArea;
    private JButton toggleKeyboardButton;
    
    /**
     * Initialisiert die VirtualKeyboardExample-Komponente
     */
    public VirtualKeyboardExample() {
        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());
        
        // The order is required: setupLayout and setupEventHandlers dereference the fields created
        // here.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
    }
    
    /**
     * Erstellt alle UI-Komponenten
     */
    private void initializeComponents() {
        // Textfelder
        textField1 = new JTextField(20);
        // All three inputs share the application text font from Config, and titled borders label
        // them.
        textField1.setFont(Config.getAppTextFont());
        textField1.setBorder(BorderFactory.createTitledBorder("Textfeld 1"));
        
        textField2 = new JTextField(20);
        textField2.setFont(Config.getAppTextFont());
        textField2.setBorder(BorderFactory.createTitledBorder("Textfeld 2"));
        
        // Textbereich
        textArea = new JTextArea(5, 20);
        textArea.setFont(Config.getAppTextFont());
        // Long lines wrap at word boundaries instead of widening the area.
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBorder(BorderFactory.createTitledBorder("Textbereich"));
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        
        // Button zum Ein-/Ausblenden der Tastatur
        toggleKeyboardButton = new JButton("Tastatur ein-/ausblenden");
        toggleKeyboardButton.setFont(Config.getAppButtonFont());
        toggleKeyboardButton.setBackground(Config.getAppButtonThemeColor());
        // White text on the button theme color from Config.
        toggleKeyboardButton.setForeground(Color.WHITE);
        
        // Virtuelle Tastatur
        virtualKeyboard = new VirtualKeyboard();
        virtualKeyboard.setVisible(true);
    }
    
    /**
     * Erstellt das Layout
     */
    private void setupLayout() {
        // Hauptbereich für Eingabefelder
        JPanel inputPanel = new JPanel();
        // The inputs are stacked vertically, with fixed struts of 10 px between fields and 20 px
        // before the button.
        inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));
        inputPanel.setBackground(Config.getAppContentBgColor());
        inputPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // Textbereich mit Scroll-Pane
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        
        // Komponenten hinzufügen
        inputPanel.add(Box.createVerticalStrut(10));
        inputPanel.add(textField1);
        inputPanel.add(Box.createVerticalStrut(10));
        inputPanel.add(textField2);
        inputPanel.add(Box.createVerticalStrut(10));
        inputPanel.add(scrollPane);
        inputPanel.add(Box.createVerticalStrut(20));
        inputPanel.add(toggleKeyboardButton);
        
        // Tastatur-Bereich
        JPanel keyboardPanel = new JPanel();
        keyboardPanel.setLayout(new BorderLayout());
        keyboardPanel.setBackground(Config.getAppContentBgColor());
        // The south region takes this preferred height of 300 px. The center input panel gets the
        // remaining height of the 600 px frame, minus window decorations.
        keyboardPanel.setPreferredSize(new Dimension(800, 300));
        keyboardPanel.add(virtualKeyboard, BorderLayout.CENTER);
        
        // Haupt-Layout
        add(inputPanel, BorderLayout.CENTER);
        add(keyboardPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Richtet Event-Handler ein
     */
    private void setupEventHandlers() {
        // Button zum Ein-/Ausblenden der Tastatur
        toggleKeyboardButton.addActionListener(e -> toggleKeyboard());
        
        // Tastatur für Textfelder registrieren
        textField1.addFocusListener(new FocusAdapter() {
            // The same pattern is repeated for each input: set the target first so typed keys go
            // to this field, then show the keyboard only if it is hidden.
            @Override
            public void focusGained(FocusEvent e) {
                virtualKeyboard.setTarget(textField1);
                if (!virtualKeyboard.isKeyboardVisible()) {
                    virtualKeyboard.showKeyboard();
                }
            }
        });
        
        textField2.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                virtualKeyboard.setTarget(textField2);
                if (!virtualKeyboard.isKeyboardVisible()) {
                    virtualKeyboard.showKeyboard();
                }
            }
        });
        
        textArea.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                virtualKeyboard.setTarget(textArea);
                if (!virtualKeyboard.isKeyboardVisible()) {
                    virtualKeyboard.showKeyboard();
                }
            }
        });
        
        // Tastatur verstecken, wenn das Panel selbst den Fokus erhält
        addFocusListener(new FocusAdapter() {
            // Focus landing on the panel itself, rather than on an input, closes an open keyboard.
            @Override
            public void focusGained(FocusEvent e) {
                if (virtualKeyboard.isKeyboardVisible()) {
                    virtualKeyboard.hideKeyboard();
                }
            }
        });
    }
    
    /**
     * Schaltet die Tastatur ein/aus
     */
    private void toggleKeyboard() {
        // After a click, the button text names the action that the next click will perform.
        if (virtualKeyboard.isKeyboardVisible()) {
            virtualKeyboard.hideKeyboard();
            toggleKeyboardButton.setText("Tastatur anzeigen");
        } else {
            virtualKeyboard.showKeyboard();
            toggleKeyboardButton.setText("Tastatur verstecken");
        }
    }
    
    /**
     * Hauptmethode für Standalone-Test
     */
    public static void main(String[] args) {
        // The frame and components are built on the Swing event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Bildschirmtastatur Beispiel");
            // Closing the window ends the JVM, which suits a standalone demo.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(800, 600);
            // Passing null centers the frame on the screen.
            frame.setLocationRelativeTo(null);
            
            VirtualKeyboardExample example = new VirtualKeyboardExample();
            frame.add(example);
            
            frame.setVisible(true);
        });
    }
}
