/*
 * Opens the own-business setup through FirstTimeSetupDialog.showEigenbetriebOnly and answers every
 * dialog that appears meanwhile from one handler. The handler fills the setup dialog's private
 * form fields by reflection and clicks «Eigenbetrieb einrichten». Afterwards customer 1 is read
 * back through KundeService and must carry the organisation name and contact person entered in the
 * form.
 */
package gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import model.Kunde;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.KundeService;

import testsupport.Meldungen;
import testsupport.TestDatenbank;

/** Eigenbetrieb einrichten (FirstTimeSetupDialog, S6 / D17): Kunde 1 aus dem Formular. */
class FirstTimeSetupDialogTest {

    @BeforeAll
    static void start() {
        TestDatenbank.anmelden();
    }

    /**
     * Reads the named private field of the dialog. A JTextField gets the text; anything else is
     * cast to JComboBox and has the value selected, so a field of any other type ends in a
     * ClassCastException.
     */
    private static void setze(FirstTimeSetupDialog dialog, String feld, String wert) throws Exception {
        Field f = FirstTimeSetupDialog.class.getDeclaredField(feld);
        f.setAccessible(true);
        Object k = f.get(dialog);
        if (k instanceof JTextField t) {
            t.setText(wert);
        } else {
            ((JComboBox<?>) k).setSelectedItem(wert);
        }
    }

    @Test
    void organisationSpeichertDieKontaktperson() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        AtomicBoolean geklickt = new AtomicBoolean();
        boolean[] fertig = new boolean[1];
        // Werte wie testsupport.Produktionsdaten.eigenbetrieb(), damit Kunde 1 für die übrigen Tests gleich bleibt
        Meldungen.bedienenWaehrend(d -> {
            // Every dialog other than the setup dialog is confirmed with its «OK» button when it
            // has one, and is otherwise left alone.
            if (!(d instanceof FirstTimeSetupDialog dialog)) {
                AbstractButton ok = Meldungen.knopf(d, "OK");
                if (ok != null) {
                    ok.doClick();
                }
                return;
            }
            AbstractButton einrichten = Meldungen.knopf(d, "Eigenbetrieb einrichten");
            // getAndSet returns the previous value, so only the first appearance of the setup
            // dialog is filled and submitted. If the dialog is handed over again while its button
            // is still enabled, it is disposed instead of being filled a second time.
            if (geklickt.getAndSet(true)) {
                if (einrichten != null && einrichten.isEnabled()) {
                    dialog.dispose(); // Speichern fehlgeschlagen
                }
                return;
            }
            try {
                // «Organisation» is selected as the salutation, and both the organisation name and
                // the person's name fields are set. The final assertion reads the name fields back
                // as «Keller Anna».
                setze(dialog, "cbAnrede", "Organisation");
                setze(dialog, "tfOrganisationsname", "Mosterei Sonnenhof AG");
                setze(dialog, "tfName", "Keller");
                setze(dialog, "tfVorname", "Anna");
                setze(dialog, "tfStrasse", "Obstweg");
                setze(dialog, "tfStrassennummer", "12");
                setze(dialog, "tfPLZ", "8500");
                setze(dialog, "cbOrt", "Frauenfeld");
                setze(dialog, "tfEmail", "mosterei@example.org");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            einrichten.doClick();
        }, () -> fertig[0] = FirstTimeSetupDialog.showEigenbetriebOnly(null));
        assertTrue(fertig[0]);
        Kunde eigenbetrieb = new KundeService().findById(1);
        assertEquals("Mosterei Sonnenhof AG", eigenbetrieb.getOrganisationsname());
        assertEquals("Keller Anna", eigenbetrieb.getName() + " " + eigenbetrieb.getVorname());
    }
}
