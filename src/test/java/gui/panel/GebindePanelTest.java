/*
 * Drives GebindePanel in edit mode for an existing terminal order. Each test creates an order with
 * two container rows through the services and builds the panel for it. It then edits the panel in
 * code and calls the private method speichereGebinde by reflection. The active positions of the
 * order are read back to check the row order, the quantity and the quantity type. Confirmation
 * dialogs the panel raises along the way are answered through mitJa.
 */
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

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.AuftragspositionService;
import service.VerarbeitungService;

import testsupport.Meldungen;
import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/** Kundenterminal C7: Gebinde eines bestehenden Postens ändern (GebindePanel, «Weiter»). */
class GebindePanelTest {

    /**
     * Name of the processing shared by all tests. It is looked up first and created only when
     * absent, so later tests reuse it.
     */
    private static final String HALTBARKEIT = "Pasteurisiert Terminal";

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    /**
     * Depth-first search for the first text field whose text equals the argument exactly. It
     * returns null when none matches, so the caller's setText then throws a NullPointerException.
     */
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

    /**
     * Same depth-first search, matched by Component.getName(), for example «cbAlles_1» for the
     * «Alles» check box of the second row.
     */
    private static Component komponente(Container c, String name) {
        for (Component k : c.getComponents()) {
            if (name.equals(k.getName())) {
                return k;
            }
            if (k instanceof Container sub) {
                Component f = komponente(sub, name);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Beantwortet jede Rückfrage des Panels mit «Ja» bzw. «Fortfahren», solange die Aktion läuft. */
    private static void mitJa(Runnable aktion) throws Exception {
        // «Ja» is preferred, and «Fortfahren» is tried only when the dialog has no «Ja» button. A
        // dialog with neither button gets no click from this handler.
        Meldungen.bedienenWaehrend(d -> {
            AbstractButton ja = Meldungen.knopf(d, "Ja");
            if (ja == null) {
                ja = Meldungen.knopf(d, "Fortfahren");
            }
            if (ja != null) {
                ja.doClick();
            }
        }, aktion);
    }

    /**
     * Terminalauftrag «Birne» mit der ersten Zeile «BiB 10 l <name>» und der zweiten «BiB 5 l <name>», beide für
     * die Haltbarkeit freigegeben; liefert Hauptauftrag, Auftrag und die Gebinde-IDs von BiB 5 l und BiB 10 l.
     */
    private static long[] postenMitZweiGebinden(String name, String ersteMenge, String zweiteMenge) throws Exception {
        // Both containers carry the test's own name in their label, so every test creates its own
        // pair. The numeric argument, 5 or 10, matches the size in the label.
        int bib5 = Produktionsdaten.gebinde("BiB 5 l " + name, 5, null, null);
        int bib10 = Produktionsdaten.gebinde("BiB 10 l " + name, 10, null, null);
        VerarbeitungService verarbeitungen = new VerarbeitungService();
        VerarbeitungDTO v = verarbeitungen.findByBezeichnung(HALTBARKEIT);
        // Reuses the processing if an earlier test created it; otherwise erstelleVerarbeitung
        // returns the id of the new one.
        int verarbeitungId = v != null ? v.getVerarbeitungId()
                : verarbeitungen.erstelleVerarbeitung(new VerarbeitungDTO(0, HALTBARKEIT, "Aktiv"));
        ProductConfigurationManager.getInstance().setGebindeFreigabe(verarbeitungId, bib5, true);
        ProductConfigurationManager.getInstance().setGebindeFreigabe(verarbeitungId, bib10, true);

        long knd = Produktionsdaten.kunde(name);
        // Per the returned array, ids[0] is the main order and ids[1] the order whose positions
        // are edited.
        long[] ids = Produktionsdaten.terminalauftrag(0, knd, "Birne", HALTBARKEIT, "Naturtrüb");
        AuftragspositionService positionen = new AuftragspositionService();
        // Row indexes start at 1 here. Index 1 becomes BiB 10 l with ersteMenge and index 2
        // becomes BiB 5 l with zweiteMenge, so the larger container is listed first.
        positionen.aktualisiereGebindeNachIndex(ids[1], 1, "BiB 10 l " + name, ersteMenge, "");
        positionen.aktualisiereGebindeNachIndex(ids[1], 2, "BiB 5 l " + name, zweiteMenge, "");
        // The mixed ids are packed into one long array, and callers cast the container ids back to
        // int.
        return new long[] {ids[0], ids[1], bib5, bib10};
    }

    @Test
    void geaenderterPostenBehaeltReihenfolgeUndRest() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm");
        TestDatenbank.anmelden();
        // The first row holds 60% and the second «Rest». The panel is expected to show the
        // percentage as «60» in a text field, which the test changes to «70».
        long[] ids = postenMitZweiGebinden("Postenwechsel", "60%", "Rest");
        int bib5 = (int) ids[2];
        int bib10 = (int) ids[3];
        AuftragspositionService positionen = new AuftragspositionService();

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

        // Only rows with status «Aktiv» are compared. The expected order is BiB 10 l with 70
        // first, then BiB 5 l still holding «Rest».
        List<AuftragspositionDTO> aktiv = positionen.findByAuftrag(ids[1]).stream()
                .filter(p -> "Aktiv".equals(p.getStatus())).toList();
        assertEquals(2, aktiv.size());
        assertEquals(bib10, aktiv.get(0).getGebindeId());
        assertEquals(70, aktiv.get(0).getAnzGebinde());
        assertEquals(bib5, aktiv.get(1).getGebindeId());
        assertEquals("Rest", aktiv.get(1).getAnzGebindeTyp());
    }

    @Test
    void allesInDerZweitenZeileSpeichertDieseZeile() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm");
        TestDatenbank.anmelden();
        // The order is split 60% / 40%. Checking «Alles» on the second row is expected to leave
        // only that row, with 100 Prozent.
        long[] ids = postenMitZweiGebinden("Alleswahl", "60%", "40%");
        int bib5 = (int) ids[2];
        AuftragspositionService positionen = new AuftragspositionService();

        // «Posten bearbeiten»: in der zweiten Zeile «Alles» wählen, beide Rückfragen bejahen, «Weiter»
        Method weiter = GebindePanel.class.getDeclaredMethod("speichereGebinde");
        weiter.setAccessible(true);
        // The panel is held in an array because it is created in the first mitJa call and saved in
        // the second. Each call answers only the questions raised during its own action.
        GebindePanel[] panel = new GebindePanel[1];
        mitJa(() -> {
            panel[0] = new GebindePanel(null, (int) ids[0], HALTBARKEIT, (int) ids[1], true);
            ((JCheckBox) komponente(panel[0], "cbAlles_1")).doClick();
        });
        mitJa(() -> {
            try {
                weiter.invoke(panel[0]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });

        List<AuftragspositionDTO> aktiv = positionen.findByAuftrag(ids[1]).stream()
                .filter(p -> "Aktiv".equals(p.getStatus())).toList();
        assertEquals(1, aktiv.size());
        assertEquals(bib5, aktiv.get(0).getGebindeId());
        assertEquals(100, aktiv.get(0).getAnzGebinde());
        assertEquals("Prozent", aktiv.get(0).getAnzGebindeTyp());
    }

    @Test
    void hundertStueckBleibenStueckUndBehaltenDieZweiteZeile() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm");
        TestDatenbank.anmelden();
        // «100» without a percent sign is a piece count. The panel is saved unchanged, and the
        // first row must stay 100 «Stueck» while the second keeps 5.
        long[] ids = postenMitZweiGebinden("Hundertstueck", "100", "5");
        AuftragspositionService positionen = new AuftragspositionService();

        // «Posten bearbeiten» ohne Änderung, Rückfrage zu den Stückzahlen bejahen, «Weiter»
        Method weiter = GebindePanel.class.getDeclaredMethod("speichereGebinde");
        weiter.setAccessible(true);
        mitJa(() -> {
            try {
                weiter.invoke(new GebindePanel(null, (int) ids[0], HALTBARKEIT, (int) ids[1], true));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });

        List<AuftragspositionDTO> aktiv = positionen.findByAuftrag(ids[1]).stream()
                .filter(p -> "Aktiv".equals(p.getStatus())).toList();
        assertEquals(2, aktiv.size());
        assertEquals(100, aktiv.get(0).getAnzGebinde());
        assertEquals("Stueck", aktiv.get(0).getAnzGebindeTyp());
        assertEquals(5, aktiv.get(1).getAnzGebinde());
    }
}
