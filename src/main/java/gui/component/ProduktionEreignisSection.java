/*
 * Stacks a kicker heading, the date-and-origin row and an optional caller-supplied account row
 * vertically. Each part is left-aligned and full width, with its maximum height capped at 32, 80
 * or 140 so BoxLayout does not stretch it.
 */
package gui.component;

import gui.util.ProduktionErfassenVorlage;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * Ereignis-Abschnitt: Überschrift, Datum + Herkunft und optional eine
 * Konten-Zeile.
 */
public final class ProduktionEreignisSection extends JPanel {

    public ProduktionEreignisSection(JSpinner dateSpinner, JButton herkunftLink,
                                      JPanel kontenZeileOderNull) {
        // Defaults to the heading "Produktion" and the date label "Produktionsdatum".
        this("Produktion", "Produktionsdatum", dateSpinner, herkunftLink, kontenZeileOderNull);
    }

    public ProduktionEreignisSection(String headingText, String datumLabel, JSpinner dateSpinner,
                                      JButton herkunftLink, JPanel kontenZeileOderNull) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        final JPanel heading = new JPanel();
        heading.setLayout(new BoxLayout(heading, BoxLayout.Y_AXIS));
        heading.setOpaque(false);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        heading.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        heading.add(ProduktionErfassenVorlage.createKickerHeading(headingText));
        add(heading);

        final JPanel datumZeile = ProduktionErfassenVorlage.createDatumHerkunftZeile(
                datumLabel, dateSpinner, herkunftLink);
        datumZeile.setAlignmentX(Component.LEFT_ALIGNMENT);
        datumZeile.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        add(datumZeile);

        // A null account row adds neither the row nor the 12 px strut above it.
        if (kontenZeileOderNull != null) {
            add(Box.createVerticalStrut(12));
            kontenZeileOderNull.setAlignmentX(Component.LEFT_ALIGNMENT);
            kontenZeileOderNull.setMaximumSize(new Dimension(Integer.MAX_VALUE, 140));
            add(kontenZeileOderNull);
        }
    }
}
