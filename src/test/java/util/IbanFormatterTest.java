/*
 * Checks that IbanFormatter normalizes an IBAN to upper-case characters without separators, shows
 * it in groups of four, and when installed on a text field keeps the text grouped while typing,
 * inserting, removing and calling setText.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class IbanFormatterTest {

    @Test
    void normalisiertUndGruppiert() {
        // Spaces, hyphens and dots are removed and letters are made upper case; null gives an
        // empty string.
        assertEquals("CH9300762011623852957", IbanFormatter.normalize(" ch93-0076.2011 6238 5295 7"));
        assertEquals("", IbanFormatter.normalize(null));
        assertEquals("CH93 0076 2011 6238 5295 7", IbanFormatter.formatDisplay("ch9300762011623852957"));
    }

    @Test
    void feldFormatiertBeimTippen() throws Exception {
        JTextField f = new JTextField();
        IbanFormatter.installOn(f);
        for (char c : "ch930076x".toCharArray()) {
            // replaceSelection goes through the installed filter once per character, the same way
            // a keystroke would.
            f.replaceSelection(String.valueOf(c));
        }
        assertEquals("CH93 0076 X", f.getText());
        assertEquals(f.getText().length(), f.getCaretPosition());
        // Einfügen in der Mitte: Gruppen werden neu gebildet, Cursor steht hinter dem eingefügten Zeichen.
        f.setCaretPosition(2);
        f.replaceSelection("1");
        // The characters CH930076X with 1 inserted at index 2 give CH1930076X, which is regrouped
        // as CH19 3007 6X, and the caret ends at 3, right after the 1.
        assertEquals("CH19 3007 6X", f.getText());
        assertEquals(3, f.getCaretPosition());
        // Löschen entfernt Zeichen, nicht die Gruppierung.
        f.getDocument().remove(0, 5);
        // Removing the first five characters, CH19 and its space, leaves 3007 6X; the rest is not
        // regrouped.
        assertEquals("3007 6X", f.getText());

        // setText geht am Filter vorbei, der Filter bleibt danach aktiv.
        IbanFormatter.setText(f, "roh text");
        assertEquals("roh text", f.getText());
        f.setText("de89370400440532013000");
        assertEquals("DE89 3704 0044 0532 0130 00", f.getText());
    }
}
