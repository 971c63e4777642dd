package gui.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

import util.VirtualKeyboardFieldSupport;

/** Bildschirmtastatur in einem sichtbaren Fenster, bedient wie am Touch-Client. */
class VirtualKeyboardTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    private JFrame frame;
    private VirtualKeyboard kb;
    private JTextField feld;

    @BeforeEach
    void fenster() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "kein DISPLAY");
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            feld = new JTextField(20);
            kb = new VirtualKeyboard();
            frame.add(feld, BorderLayout.NORTH);
            frame.add(kb, BorderLayout.CENTER);
            frame.pack();
            frame.setVisible(true);
        });
    }

    @AfterEach
    void schliessen() throws Exception {
        if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** Wie MainFrameClient.showVirtualKeyboardOnFocus: Modus aus dem Feld, dann Ziel setzen. */
    private void fokus(JTextField f) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            kb.setInputMode(VirtualKeyboardFieldSupport.resolveInputMode(f));
            kb.setTarget(f);
            kb.setLastTarget(f);
        });
    }

    /** Sichtbare Tasten der aktuell gezeigten Karte (nur auf dem EDT aufrufen). */
    private static void tasten(Container c, List<JButton> out) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton b && b.isShowing()) out.add(b);
            else if (k instanceof Container cc) tasten(cc, out);
        }
    }

    private List<String> sichtbareTasten() throws Exception {
        List<String> out = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            List<JButton> b = new ArrayList<>();
            tasten(kb, b);
            b.forEach(t -> out.add(t.getText()));
        });
        return out;
    }

    private void druecke(String... texte) throws Exception {
        for (String t : texte) {
            SwingUtilities.invokeAndWait(() -> {
                List<JButton> b = new ArrayList<>();
                tasten(kb, b);
                b.removeIf(k -> !t.equals(k.getText()));
                assertEquals(1, b.size(), "Taste " + t);
                b.get(0).doClick();
            });
        }
    }

    @Test
    void tipptInsFeldMitUmschaltUndLoeschen() throws Exception {
        fokus(feld);
        druecke("h", "a", "Umschalt", "L", "l", "Löschen", "o", "Leerzeichen", "1", "@");
        SwingUtilities.invokeAndWait(() -> assertEquals("haLo 1@", feld.getText()));
        // Feststell bleibt bis zum zweiten Druck.
        druecke("Feststell", "X", "Y", "Feststell", "z");
        SwingUtilities.invokeAndWait(() -> assertEquals("haLo 1@XYz", feld.getText()));
    }

    @Test
    void layoutFolgtDemFeldtyp() throws Exception {
        fokus(feld);
        assertTrue(sichtbareTasten().contains("q"));

        JTextField plz = new JTextField();
        VirtualKeyboardFieldSupport.attachNumeric(plz);
        fokus(plz);
        List<String> num = sichtbareTasten();
        assertTrue(num.contains("7") && num.contains("-"), num.toString());
        assertFalse(num.contains("q") || num.contains("+"), num.toString());

        JTextField tel = new JTextField();
        tel.setName("txtTelefon");
        fokus(tel);
        List<String> phone = sichtbareTasten();
        assertTrue(phone.contains("+") && phone.contains("Leerzeichen"), phone.toString());
        assertFalse(phone.contains("q"), phone.toString());

        // "ABC" führt vom Zifferblock zurück zur vollen Tastatur.
        druecke("ABC");
        assertTrue(sichtbareTasten().contains("q"));
    }
}
