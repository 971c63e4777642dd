/*
 * Tests how AuftragspositionService.aktualisiereGebindeNachIndex turns the quantity text of a
 * container line into a stored type and count. "40%" is stored as Prozent with 40, "100%" as a
 * count of 100, "Rest" with no count, and a plain number as Stueck. Orders, customers and
 * containers are created through Produktionsdaten. Lines are read back by aktive, which keeps only
 * active lines in the order findByAuftrag returns them. The other two tests cover user-defined
 * containers from SonstigesGebindeSupport: such a container stays while a line uses it, and
 * merging through GebindeService folds all lines of an order onto the target container and adds
 * their counts.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import core.ProductConfigurationManager;

import dto.AuftragspositionDTO;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

import util.SonstigesGebindeSupport;

/** Kundenterminal C6: Gebinde eines Postens (Anzahl, Prozent, Rest, Alles, benutzerdefiniert). */
class AuftragspositionServiceTest {

    private final AuftragspositionService service = new AuftragspositionService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @BeforeEach
    void anmelden() {
        // Runs before every test, so each test starts logged in through TestDatenbank.anmelden.
        TestDatenbank.anmelden();
    }

    /**
     * The tests index the result by position, so they rely on findByAuftrag returning lines in
     * line-index order.
     */
    private List<AuftragspositionDTO> aktive(long auftragId) throws Exception {
        return service.findByAuftrag(auftragId).stream().filter(p -> "Aktiv".equals(p.getStatus())).toList();
    }

    @Test
    void gebindeZeilenWerdenMitMengenTypGespeichert() throws Exception {
        // The second argument is the container volume, here 5; the returned int is the container
        // id compared below.
        int bib5 = Produktionsdaten.gebinde("BiB 5 l Terminal", 5, null, null);
        int bib10 = Produktionsdaten.gebinde("BiB 10 l Terminal", 10, null, null);
        long knd = Produktionsdaten.kunde("Gebinde");
        // terminalauftrag returns an array; the tests use element 1 as the order id.
        long auftrag = Produktionsdaten.terminalauftrag(0, knd, Produktionsdaten.APFEL, Produktionsdaten.PASTEURISIERT,
                Produktionsdaten.NATURTRUEB)[1];

        // So speichert GebindePanel die Zeilen: Prozent mit "%", Rest als Text, Anzahl als Zahl
        service.aktualisiereGebindeNachIndex(auftrag, 1, "BiB 10 l Terminal", "40%", "");
        // Index 2 adds a second line, separate from index 1.
        service.aktualisiereGebindeNachIndex(auftrag, 2, "BiB 5 l Terminal", "Rest", "");
        List<AuftragspositionDTO> pos = aktive(auftrag);
        assertEquals(2, pos.size());
        assertEquals(bib10, pos.get(0).getGebindeId());
        assertEquals("Prozent", pos.get(0).getAnzGebindeTyp());
        assertEquals(40, pos.get(0).getAnzGebinde());
        assertEquals("Rest", pos.get(1).getAnzGebindeTyp());
        // A Rest line has no count of its own, so getAnzGebinde is null.
        assertNull(pos.get(1).getAnzGebinde());

        // Ungültige Eingaben ändern nichts
        assertThrows(IllegalArgumentException.class,
                () -> service.aktualisiereGebindeNachIndex(auftrag, 1, "Gibt es nicht", "3", ""));
        // A non-numeric quantity such as "drei" is rejected the same way.
        assertThrows(IllegalArgumentException.class,
                () -> service.aktualisiereGebindeNachIndex(auftrag, 1, "BiB 5 l Terminal", "drei", ""));
        // The first line keeps the same id after both failed calls, which shows nothing was
        // replaced.
        assertEquals(pos.get(0).getAuftragspositionId(), aktive(auftrag).get(0).getAuftragspositionId());

        // "Alles" wird als 100 % gespeichert, eine Anzahl als Stück
        long zweiter = Produktionsdaten.terminalauftrag(0, knd, "Birne", "Frisch", "Naturtrüb")[1];
        service.aktualisiereGebindeNachIndex(zweiter, 1, "BiB 5 l Terminal", "100%", "");
        long dritter = Produktionsdaten.terminalauftrag(0, knd, "Birne", "Frisch", "Naturtrüb")[1];
        service.aktualisiereGebindeNachIndex(dritter, 1, "BiB 5 l Terminal", "3", "");
        assertEquals(100, aktive(zweiter).get(0).getAnzGebinde());
        assertEquals("Stueck", aktive(dritter).get(0).getAnzGebindeTyp());
        assertEquals(bib5, aktive(dritter).get(0).getGebindeId());
    }

    @Test
    void benutzerdefiniertesGebindeBleibtSolangeEsGenutztWird() throws Exception {
        long knd = Produktionsdaten.kunde("Sonstiges");
        long auftrag = Produktionsdaten.terminalauftrag(0, knd, Produktionsdaten.APFEL, Produktionsdaten.PASTEURISIERT,
                Produktionsdaten.NATURTRUEB)[1];
        // The canonical name is used both to create the container and to refer to it in the line
        // below.
        String name = SonstigesGebindeSupport.kanonischeBezeichnung("Glasflasche 0.75 l");
        // The temporary container's id, expected to be non-null, is compared with the id stored on
        // the line.
        Integer id = SonstigesGebindeSupport.erstelleTemporaerNurBezeichnung(name);
        assertNotNull(id);

        // The line refers to the container by name, and the service resolves it to that id.
        service.aktualisiereGebindeNachIndex(auftrag, 1, name, "12", "");

        assertEquals(id, aktive(auftrag).get(0).getGebindeId());
        // Deleting the temporary container fails (returns false) while an active line still uses
        // it.
        assertFalse(ProductConfigurationManager.getInstance().deleteTemporaerGebindeIfUnused(id));
    }

    @Test
    void zusammengefuehrteGebindeAddierenAlleZeilenEinesPostens() throws Exception {
        long knd = Produktionsdaten.kunde("Zusammenfuehren");
        long auftrag = Produktionsdaten.terminalauftrag(0, knd, Produktionsdaten.APFEL, Produktionsdaten.PASTEURISIERT,
                Produktionsdaten.NATURTRUEB)[1];
        // Two different names, each canonicalised, give two separate temporary containers.
        String quelle = SonstigesGebindeSupport.kanonischeBezeichnung("Kanister 3 l");
        String ziel = SonstigesGebindeSupport.kanonischeBezeichnung("Kanister 3 Liter");
        Integer quellId = SonstigesGebindeSupport.erstelleTemporaerNurBezeichnung(quelle);
        Integer zielId = SonstigesGebindeSupport.erstelleTemporaerNurBezeichnung(ziel);
        // Zwei Zeilen mit dem Quell-Gebinde und eine mit dem Ziel im selben Posten
        service.aktualisiereGebindeNachIndex(auftrag, 1, quelle, "2", "");
        service.aktualisiereGebindeNachIndex(auftrag, 2, quelle, "3", "");
        service.aktualisiereGebindeNachIndex(auftrag, 3, ziel, "5", "");

        // Dialog "Benutzerdefinierte Gebinde" → "Zusammenführen"
        assertEquals(1, new GebindeService().fuehreTemporaereZusammen(zielId, List.of(quellId), null));

        List<AuftragspositionDTO> pos = aktive(auftrag);
        // All three lines collapse into one line on the target container with 2 + 3 + 5 = 10
        // pieces.
        assertEquals(1, pos.size());
        assertEquals(zielId, pos.get(0).getGebindeId());
        assertEquals(10, pos.get(0).getAnzGebinde());
    }
}
