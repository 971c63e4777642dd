/*
 * Checks that the thank-you page stops its countdown once another card is shown. The page sits in
 * a CardLayout next to an empty greeting card inside a visible frame, is shown, is given time to
 * count, and is then replaced. If the label no longer changes after the switch, the timer has
 * ended.
 */
package gui.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.CardLayout;
import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Kundenterminal C10: "Vielen Dank"-Seite; ihr Countdown und Redirect enden, wenn die Seite verlassen wird. */
class PanelAblaufInfoTest {

    @Test
    void timerEndenBeimVerlassenDerSeite() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm");
        // Seitenwechsel wie MainFrameClient: Karten in einem CardLayout, «Beenden» zeigt die Begrüssung
        CardLayout karten = new CardLayout();
        JPanel cardPanel = new JPanel(karten);
        JFrame frame = new JFrame();
        PanelAblaufInfo[] seite = new PanelAblaufInfo[1];
        // All Swing work runs on the event thread; the greeting card is added first, then the page
        // is built with a null argument and brought to the front.
        SwingUtilities.invokeAndWait(() -> {
            cardPanel.add(new JPanel(), "begruessung");
            frame.add(cardPanel);
            frame.setSize(1000, 700);
            frame.setVisible(true);
            seite[0] = new PanelAblaufInfo(null);
            cardPanel.add(seite[0], "ablaufInfo");
            karten.show(cardPanel, "ablaufInfo");
        });
        // The countdown label is private and is read by reflection.
        Field f = PanelAblaufInfo.class.getDeclaredField("countdownLabel");
        f.setAccessible(true);
        JLabel countdown = (JLabel) f.get(seite[0]);
        String[] text = new String[1];
        try {
            // Waits long enough for the label to move away from its starting text of 30 seconds.
            Thread.sleep(1300);
            // Reading the text and switching cards happen in one event-thread task, so no tick can
            // fall between them.
            SwingUtilities.invokeAndWait(() -> {
                text[0] = countdown.getText();
                karten.show(cardPanel, "begruessung");
            });
            assertNotEquals("Das Fenster schliesst sich automatisch in: 30 Sekunden", text[0]);
            Thread.sleep(1300);
            // After another wait the label must still show the value it had at the switch.
            SwingUtilities.invokeAndWait(() -> assertEquals(text[0], countdown.getText()));
        } finally {
            // The frame is disposed even when an assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
