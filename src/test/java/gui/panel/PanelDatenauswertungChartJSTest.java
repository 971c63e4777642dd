/*
 * Checks the calendar view of the data analysis panel. Its private drawing method receives a map
 * of date labels and values by reflection. The number of empty cells before the first filled one
 * shows whether the first of the month lands under the correct weekday column. The day grid is
 * found by searching the component tree for a seven-column layout.
 */
package gui.panel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

/** Datenauswertung: Kalenderansicht der produzierten Menge pro Produktionstag. */
class PanelDatenauswertungChartJSTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    /** Erstes Tagesraster (sieben Spalten Mo–So) unterhalb von c. */
    private static JPanel tagesraster(Container c) {
        // Searches depth-first in component order: a child panel whose GridLayout has 7 columns
        // and rows set to 0 (rows grow as cells are added) is returned at once. Otherwise that
        // child's subtree is searched before moving on to the next child. Returns null when no
        // such grid exists.
        for (Component k : c.getComponents()) {
            if (k instanceof JPanel p && p.getLayout() instanceof GridLayout g && g.getColumns() == 7 && g.getRows() == 0) {
                return p;
            }
            if (k instanceof Container sub) {
                JPanel p = tagesraster(sub);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    @Test
    void kalenderStelltDenMonatsErstenUnterSeinenWochentag() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm");
        // Logs in before the panel is built; the whole test is skipped without a display.
        TestDatenbank.anmelden();
        Method zeige = PanelDatenauswertungChartJS.class.getDeclaredMethod("zeigeKalenderAnsicht", Map.class);
        zeige.setAccessible(true);
        // One slot per month, filled inside the event-thread lambda.
        int[] leerfelder = new int[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                PanelDatenauswertungChartJS panel = new PanelDatenauswertungChartJS();
                // Der 1. Juli 2024 ist ein Montag, der 1. Oktober 2024 ein Dienstag.
                List<String> ersteTage = List.of("2024-07-01", "2024-10-01");
                for (int m = 0; m < ersteTage.size(); m++) {
                    // Each call passes a single ISO date label with one value.
                    zeige.invoke(panel, Map.of("labels", List.of(ersteTage.get(m)), "values", List.of(120.0)));
                    JPanel raster = tagesraster(panel);
                    int leer = 0;
                    // Counts leading cells that are panels without children; the first filled cell
                    // is the first of the month, so the count is its offset from Monday: 0 for a
                    // Monday, 1 for a Tuesday.
                    while (raster.getComponent(leer) instanceof JPanel p && p.getComponentCount() == 0) {
                        leer++;
                    }
                    leerfelder[m] = leer;
                }
            } catch (ReflectiveOperationException e) {
                // The lambda cannot throw checked reflection exceptions, so they are wrapped;
                // invokeAndWait rethrows the wrapper inside an InvocationTargetException, which
                // fails the test.
                throw new IllegalStateException(e);
            }
        });
        assertArrayEquals(new int[] {0, 1}, leerfelder, "Leerfelder vor dem Monatsersten (Juli, Oktober)");
    }
}
