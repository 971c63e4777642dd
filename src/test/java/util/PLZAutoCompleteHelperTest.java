/*
 * Checks that typing a postcode into the customer form fills in the locality from an OpenPLZ
 * placeholder, which answers from a CSV file. The form is built on the Swing event thread, and the
 * lookup answers asynchronously, so ortNachEingabe first waits for the placeholder's request log
 * to show the postcode and then polls the selected locality. Without DISPLAY the whole class is
 * skipped in start before the placeholder is created, which is why stop checks for null.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import core.ExternalServicesConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Platzhalter;
import testsupport.TestDatenbank;

/** PLZ-Eingabe im Kundenformular füllt den Ort (OpenPLZ-Platzhalter mit stubs/plz-host/localities.csv). */
class PLZAutoCompleteHelperTest {

    private static Platzhalter plz;

    @BeforeAll
    static void start() throws Exception {
        // The assumption comes first, so with no display neither the database nor the placeholder
        // is started.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "kein DISPLAY");
        TestDatenbank.start();
        plz = Platzhalter.java("plz-host/PlzHost.java", "stubs/plz-host/localities.csv");
        ExternalServicesConfig.setExternalServiceValue("openplz.api.url", plz.url());
    }

    @AfterAll
    static void stop() throws Exception {
        if (plz != null) plz.close();
    }

    @Test
    void schweizerPlzFuelltDenOrtUnbekannteLaesstIhnLeer() throws Exception {
        assertEquals("Zürich", ortNachEingabe("8001"));
        // A postcode that is not in the placeholder data leaves no locality selected, so the
        // result is null.
        assertNull(ortNachEingabe("1299"));
    }

    @Test
    void ohneErreichbarenDienstBleibtDieListeLeer() {
        // Port 9 on the loopback address is expected to refuse the connection, so the client must
        // return an empty list rather than throw.
        ExternalServicesConfig.setExternalServiceValue("openplz.api.url", "http://127.0.0.1:9");
        try {
            assertTrue(OpenPLZClient.searchLocalitiesByPostalCode("8001").isEmpty());
        } finally {
            // The placeholder URL is restored in finally so the other test still reaches the
            // service.
            ExternalServicesConfig.setExternalServiceValue("openplz.api.url", plz.url());
        }
    }

    /** Tippt die PLZ in ein Formular mit Land Schweiz und liefert den gewählten Ort, sobald der Dienst geantwortet hat. */
    private static String ortNachEingabe(String eingabe) throws Exception {
        @SuppressWarnings("unchecked")
        JComboBox<String>[] cbOrt = new JComboBox[1];
        SwingUtilities.invokeAndWait(() -> {
            JTextField tfPlz = new JTextField();
            cbOrt[0] = new JComboBox<>();
            // The country combo's first item, Schweiz, is selected by default, which makes the
            // lookup Swiss.
            PLZAutoCompleteHelper.setupPLZAutoComplete(tfPlz, cbOrt[0], new JComboBox<>(new String[] {"Schweiz", "Deutschland"}));
            tfPlz.setText(eingabe);
        });
        // Waits up to 100 times 100 ms, about 10 s, until the placeholder has logged a request for
        // this postcode.
        for (int i = 0; i < 100 && !plz.protokoll().contains("postalCode=" + eingabe); i++) {
            Thread.sleep(100);
        }
        String[] ort = new String[1];
        // Then polls the selection on the event thread up to 20 times, about 2 s more, because the
        // answer is applied to the combo box after the request.
        for (int i = 0; i < 20 && ort[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> ort[0] = (String) cbOrt[0].getSelectedItem());
        }
        return ort[0];
    }
}
