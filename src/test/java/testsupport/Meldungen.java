/*
 * Drives Swing dialogs from a test thread the way a user would. One helper runs a dialog method
 * and closes every other dialog that pops up meanwhile. Another hands each visible dialog to a
 * callback while an action runs, and knopf finds a button by its text for such callbacks to click.
 * All work on components is queued to the event thread.
 */
package testsupport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Bedient die Meldungen und Rückfragen, die das Programm während einer Aktion zeigt, wie ein Benutzer. */
public final class Meldungen {

    private Meldungen() {
    }

    /**
     * Ruft {@code methode} des Dialogs auf dem Ereignis-Thread auf, schliesst jede andere Meldung, bis sie
     * fertig ist, und schliesst danach den Dialog selbst.
     */
    public static void aufrufenUndSchliessen(Window dialog, Method methode) throws Exception {
        AtomicBoolean fertig = new AtomicBoolean();
        // The method runs on the event thread. A modal dialog it opens runs its own event loop
        // there, so the closing tasks queued below still execute while the method waits.
        SwingUtilities.invokeLater(() -> {
            try {
                methode.invoke(dialog);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                fertig.set(true);
            }
        });
        // Polls up to 100 times at 100 ms, about 10 s; each round queues a task that disposes
        // every showing JDialog except the one under test.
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
        // Fails when the method had not returned within the polling time; the dialog has been
        // disposed either way.
        assertTrue(fertig.get());
    }

    /**
     * Führt die Aktion auf dem Ereignis-Thread aus; solange sie läuft, bekommt {@code bediene} alle 150 ms
     * jede sichtbare Meldung.
     */
    public static void bedienenWaehrend(Consumer<JDialog> bediene, Runnable aktion) throws Exception {
        // Every 150 ms the helper blocks on invokeAndWait, which the event thread serves even
        // while the action sits inside a modal dialog. Any exception, including the interrupt that
        // ends the sleep, stops the helper.
        Thread bediener = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(150);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog d && d.isShowing()) {
                                bediene.accept(d);
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so a helper still stuck in invokeAndWait does not keep the JVM alive.
        bediener.setDaemon(true);
        bediener.start();
        try {
            SwingUtilities.invokeAndWait(aktion);
        } finally {
            bediener.interrupt();
        }
    }

    /** Der erste Knopf mit diesem Text in {@code c}, oder null. */
    public static AbstractButton knopf(Container c, String text) {
        // Depth-first: a nested container is searched completely before the next sibling, so the
        // first match in that order wins.
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton b && text.equals(b.getText())) {
                return b;
            }
            if (k instanceof Container sub) {
                AbstractButton f = knopf(sub, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
