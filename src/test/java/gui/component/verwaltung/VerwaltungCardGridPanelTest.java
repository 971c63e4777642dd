/*
 * Builds a card grid with an empty item list on the event thread and counts its «Neu anlegen»
 * cards before and after that card is switched off. It expects one such card without any setting
 * and none afterwards.
 */
package gui.component.verwaltung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Karten der Stammdatenverwaltung (VerwaltungCardGridPanel): Karte «Neu anlegen» ein- und ausschalten. */
class VerwaltungCardGridPanelTest {

    /**
     * Counts add cards recursively. A VerwaltungCardComponent that is not an add card falls to the
     * else branch and is searched as an ordinary container.
     */
    private static int neuAnlegenKarten(Container c) {
        int n = 0;
        for (Component k : c.getComponents()) {
            if (k instanceof VerwaltungCardComponent karte && karte.isAddCard()) {
                n++;
            } else if (k instanceof Container sub) {
                n += neuAnlegenKarten(sub);
            }
        }
        return n;
    }

    @Test
    void leereListeOhneNeuAnlegenZeigtKeineKarte() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        int[] karten = new int[2];
        // Both counts are taken inside one invokeAndWait, so the panel is created, changed and
        // inspected on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            VerwaltungCardGridPanel grid = new VerwaltungCardGridPanel();
            grid.setItems(List.of());
            karten[0] = neuAnlegenKarten(grid);
            grid.setShowAddCard(false);
            karten[1] = neuAnlegenKarten(grid);
        });
        assertEquals(1, karten[0]);
        assertEquals(0, karten[1]);
    }
}
