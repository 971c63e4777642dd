/*
 * Types phone numbers into a field set up by PhoneNumberFormatter one character at a time, doing
 * every Swing step on the event thread, and checks the formatted result. Each character is
 * appended at the end of the document, then an empty task is queued; because the event thread runs
 * tasks in order, that task returns only after the formatting step has run.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/** Telefonfeld der Adressdialoge: Eingabe Taste für Taste wie am Bildschirm. */
class PhoneNumberFormatterTest {

    /**
     * Returns the field text after all formatting has run, read on the event thread.
     */
    private static String tippe(String eingabe) throws Exception {
        JTextField feld = new JTextField();
        SwingUtilities.invokeAndWait(() -> PhoneNumberFormatter.setupPhoneNumberField(feld));
        for (char c : eingabe.toCharArray()) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    Document doc = feld.getDocument();
                    doc.insertString(doc.getLength(), String.valueOf(c), null);
                } catch (Exception e) {
                    // A checked exception from insertString cannot leave the Runnable, so it is
                    // rethrown unchecked and invokeAndWait reports it.
                    throw new IllegalStateException(e);
                }
            });
            // die Formatierung läuft in einem späteren Durchlauf des Event-Threads
            SwingUtilities.invokeAndWait(() -> { });
        }
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = feld.getText());
        return text[0];
    }

    @Test
    void getippte00VorwahlWirdZurLaendervorwahl() throws Exception {
        // 00 followed by 49 becomes +49, and the rest is grouped as 301 2345 678.
        assertEquals("+49 301 2345 678", tippe("00493012345678"));
        // eine Schweizer Nummer mit führender 0 wird weiterhin zu +41
        assertEquals("+41 79 123 45 67", tippe("0791234567"));
    }
}
