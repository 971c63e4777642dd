package gui.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import core.ProductConfigurationManager;

import dto.AuftragspositionDTO;
import dto.VerarbeitungDTO;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.AuftragspositionService;
import service.VerarbeitungService;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/** Kundenterminal C7: Gebinde eines bestehenden Postens ändern (GebindePanel, «Weiter»). */
class GebindePanelTest {

    private static final String HALTBARKEIT = "Pasteurisiert Terminal";

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    private static JTextField feldMitText(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JTextField f && text.equals(f.getText())) {
                return f;
            }
            if (k instanceof Container sub) {
                JTextField f = feldMitText(sub, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    void geaenderterPostenBehaeltReihenfolgeUndRest() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm");
        TestDatenbank.anmelden();
        int bib5 = Produktionsdaten.gebinde("BiB 5 l Postenwechsel", 5, null, null);
        int bib10 = Produktionsdaten.gebinde("BiB 10 l Postenwechsel", 10, null, null);
        VerarbeitungService verarbeitungen = new VerarbeitungService();
        VerarbeitungDTO v = verarbeitungen.findByBezeichnung(HALTBARKEIT);
        int verarbeitungId = v != null ? v.getVerarbeitungId()
                : verarbeitungen.erstelleVerarbeitung(new VerarbeitungDTO(0, HALTBARKEIT, "Aktiv"));
        ProductConfigurationManager.getInstance().setGebindeFreigabe(verarbeitungId, bib5, true);
        ProductConfigurationManager.getInstance().setGebindeFreigabe(verarbeitungId, bib10, true);

        long knd = Produktionsdaten.kunde("Postenwechsel");
        long[] ids = Produktionsdaten.terminalauftrag(0, knd, "Birne", HALTBARKEIT, "Naturtrüb");
        AuftragspositionService positionen = new AuftragspositionService();
        positionen.aktualisiereGebindeNachIndex(ids[1], 1, "BiB 10 l Postenwechsel", "60%", "");
        positionen.aktualisiereGebindeNachIndex(ids[1], 2, "BiB 5 l Postenwechsel", "Rest", "");

        // «Posten bearbeiten»: Panel lädt die Zeilen, 60 % wird zu 70 %, dann «Weiter»
        Method weiter = GebindePanel.class.getDeclaredMethod("speichereGebinde");
        weiter.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                GebindePanel panel = new GebindePanel(null, (int) ids[0], HALTBARKEIT, (int) ids[1], true);
                feldMitText(panel, "60").setText("70");
                weiter.invoke(panel);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });

        List<AuftragspositionDTO> aktiv = positionen.findByAuftrag(ids[1]).stream()
                .filter(p -> "Aktiv".equals(p.getStatus())).toList();
        assertEquals(2, aktiv.size());
        assertEquals(bib10, aktiv.get(0).getGebindeId());
        assertEquals(70, aktiv.get(0).getAnzGebinde());
        assertEquals(bib5, aktiv.get(1).getGebindeId());
        assertEquals("Rest", aktiv.get(1).getAnzGebindeTyp());
    }
}
