package testsupport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Bedient die Meldungen, die ein Dialog beim Speichern zeigt, wie der Benutzer mit OK. */
public final class Meldungen {

    private Meldungen() {
    }

    /**
     * Ruft {@code methode} des Dialogs auf dem Ereignis-Thread auf, schliesst jede andere Meldung, bis sie
     * fertig ist, und schliesst danach den Dialog selbst.
     */
    public static void aufrufenUndSchliessen(Window dialog, Method methode) throws Exception {
        AtomicBoolean fertig = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            try {
                methode.invoke(dialog);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                fertig.set(true);
            }
        });
        for (int i = 0; i < 100 && !fertig.get(); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeLater(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w != dialog && w.isShowing()) {
                        w.dispose();
                    }
                }
            });
        }
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertTrue(fertig.get());
    }
}
