/*
 * Logs in once to prepare the test database, then logs out so that constructing MainWindow has to
 * pass through the login dialog. The dialog handler fills in the admin credentials and clicks
 * «Anmelden». The test then checks that the menu bar already has a height when the constructor
 * returns.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import core.UserManager;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Meldungen;
import testsupport.TestDatenbank;

/** Hauptfenster (gui.MainWindow, README): Anmeldung, danach Fenster mit Menü. */
class MainWindowTest {

    @BeforeAll
    static void start() {
        TestDatenbank.anmelden();
        UserManager.getInstance().logout();
    }

    /**
     * Walks the component tree depth-first. JPasswordField is tested before JTextField because it
     * is a subclass of it and would otherwise receive the user name instead of the password.
     */
    private static void eintragen(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JPasswordField p) {
                p.setText(TestDatenbank.PASSWORT);
            } else if (k instanceof JTextField t) {
                t.setText(TestDatenbank.ADMIN);
            } else if (k instanceof Container sub) {
                eintragen(sub);
            }
        }
    }

    @Test
    void menueleisteIstBeimErstenAnzeigenDa() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        // One-element arrays carry the window and the measured height out of the lambdas, because
        // captured locals must be effectively final.
        MainWindow[] fenster = new MainWindow[1];
        int[] hoehe = new int[1];
        Meldungen.bedienenWaehrend(d -> {
            eintragen(d);
            AbstractButton anmelden = Meldungen.knopf(d, "Anmelden");
            if (anmelden != null) {
                anmelden.doClick();
            }
        }, () -> {
            fenster[0] = new MainWindow();
            hoehe[0] = fenster[0].getJMenuBar().getHeight();
        });
        SwingUtilities.invokeAndWait(fenster[0]::dispose);
        // Logs out again, so the session ends in the state start() left it in.
        UserManager.getInstance().logout();
        assertTrue(hoehe[0] > 0, "Menüleiste hat beim Anzeigen keine Höhe");
    }
}
