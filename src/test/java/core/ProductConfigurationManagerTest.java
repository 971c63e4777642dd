/*
 * Exercises the master data manager the way the admin panels call it: creating, renaming, deleting
 * and versioning entries, setting releases that decide what is offered, and merging
 * customer-entered products. All tests share one manager instance and one database, and each test
 * works with names that no other test here uses, so leftover rows do not affect the other
 * assertions. A login is made before each test.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gui.util.ProduktionSonstigesGebindeUi;
import service.RohstoffService;
import testsupport.TestDatenbank;
import util.SonstigesGebindeSupport;

/** Stammdatenverwaltung (Verwaltung, Freigaben, Benutzerdefiniert) wie die Panels sie aufrufen. */
class ProductConfigurationManagerTest {

    private static ProductConfigurationManager pcm;

    @BeforeAll
    static void start() {
        TestDatenbank.start();
        pcm = ProductConfigurationManager.getInstance();
    }

    @BeforeEach
    void anmelden() {
        TestDatenbank.anmelden();
    }

    /**
     * Returns the first row whose "bezeichnung" equals the given text, or null if there is none.
     */
    private static Map<String, Object> zeile(List<Map<String, Object>> zeilen, String bezeichnung) {
        return zeilen.stream().filter(z -> bezeichnung.equals(z.get("bezeichnung"))).findFirst().orElse(null);
    }

    /**
     * Unboxes the "id" column; if no row matches, zeile returns null and this throws, so a missing
     * entry fails the test at once.
     */
    private static int id(List<Map<String, Object>> zeilen, String bezeichnung) {
        return (Integer) zeile(zeilen, bezeichnung).get("id");
    }

    @Test
    void stammdatenAnlegenBearbeitenLoeschen() {
        // The lookup by the new name after deleting must return null, which shows the rename and
        // the delete both reached the stored entry.
        assertTrue(pcm.addRohstoff("Quitte"));
        int quitte = pcm.findProduktArtIdByName("Quitte");
        assertTrue(pcm.updateProduktArt(quitte, "Quitten"));
        assertTrue(pcm.deleteProduktArt(quitte));
        assertNull(pcm.findProduktArtIdByName("Quitten"));

        assertTrue(pcm.addVerarbeitung("Kurzzeiterhitzt"));
        assertTrue(pcm.addFiltration("Kieselgurfiltriert"));
        assertTrue(pcm.getAlleVerarbeitungen().contains("Kurzzeiterhitzt"));
        assertTrue(pcm.getAlleFiltrationen().contains("Kieselgurfiltriert"));

        // Gebinde: eine produktionsrelevante Änderung legt eine neue Version an, die alte wird inaktiv
        Integer flasche = pcm.addGebindeAndGetId("Glasflasche 1 L", "Liter", null, null, null, 0, "Aktiv");
        // The content changes from null to 1.0, which counts as a production-relevant edit, so a
        // new id comes back; .get() fails the test if the old id is no longer listed.
        Integer neu = pcm.speichereGebindeBearbeitung(flasche, "Glasflasche 1 L", "Liter", 1.0, null, null, null, 0,
                "Aktiv", null);
        assertNotEquals(flasche, neu);
        List<Map<String, Object>> gebinde = pcm.getAlleGebindeMitID();
        assertEquals("inaktiv", gebinde.stream().filter(g -> flasche.equals(g.get("id"))).findFirst().get().get("statusString"));

        assertTrue(pcm.addVerpackungseinheit("Karton 6er", "Stück", 6, 0, "Aktiv"));
        int karton = id(pcm.getAlleVerpackungseinheitenMitStatus(), "Karton 6er");
        assertTrue(pcm.deactivateVerpackungseinheit(karton));
        // Only checks that the status is no longer "Aktiv", without pinning the exact inactive
        // text.
        assertFalse("Aktiv".equals(zeile(pcm.getAlleVerpackungseinheitenMitStatus(), "Karton 6er").get("status")));
    }

    @Test
    void abgelehntesGebindeWirdNichtAlsErfolgGemeldet() {
        // A name of only spaces must be rejected and reported as false.
        assertFalse(pcm.addGebinde("  ", "Liter", 1.0, null, null, 0, "Aktiv"));
    }

    @Test
    void freigabenBestimmenWasAngebotenWird() {
        pcm.addRohstoff("Mostbirne");
        pcm.addFiltration("Leicht trüb");
        pcm.addFiltration("Geklärt");
        pcm.addVerarbeitung("Frischsaft");
        // "Geklärt" and the 0.5 L bottle are created but never released, so the single-element
        // lists below prove that only released entries are offered.
        Integer bib = pcm.addGebindeAndGetId("Bag-in-Box 5 L", "Liter", 5.0, null, null, 0, "Aktiv");
        pcm.addGebindeAndGetId("Glasflasche 0.5 L", "Liter", 0.5, null, null, 0, "Aktiv");
        List<Map<String, Object>> filtrationen = pcm.getAlleFiltrationenMitID();

        // Filtration releases are keyed by raw material, container releases by processing type.
        assertTrue(pcm.setFiltrationsFreigabe(pcm.findProduktArtIdByName("Mostbirne"), id(filtrationen, "Leicht trüb"), true));
        assertTrue(pcm.setGebindeFreigabe(id(pcm.getAlleVerarbeitungenMitID(), "Frischsaft"), bib, true));

        assertEquals(List.of("Leicht trüb"), pcm.getZulaessigeFiltration("Mostbirne"));
        assertEquals(List.of("Bag-in-Box 5 L"), pcm.getZulaessigeGebinde("Frischsaft"));
    }

    @Test
    void benutzerdefinierteProdukteFreigebenUndZusammenfuehren() throws Exception {
        pcm.addFiltration("Hefetrüb");
        pcm.addRohstoff("Holzapfel");
        // "3. Benutzerdefiniert" speichert unter dem Rohstoff "Sonstiges"; das Kundenterminal fragt dort ab
        pcm.addRohstoff("Sonstiges");
        int sonstiges = pcm.findProduktArtIdByName("Sonstiges");
        assertTrue(pcm.setFiltrationsFreigabe(sonstiges, id(pcm.getAlleFiltrationenMitID(), "Hefetrüb"), true));
        // Releasing one filtration on "Sonstiges" is enough for istSonstigesErlaubt to report
        // true.
        assertTrue(pcm.istSonstigesErlaubt());
        assertEquals(List.of("Hefetrüb"), pcm.getZulaessigeFiltration("Sonstiges"));

        // Vom Kunden erfasstes Produkt wird temporär angelegt und im Dialog "Benutzerdefinierte" zusammengeführt
        pcm.ensureTemporaereSonstigesProduktArtIfMissing("Sonstiges: Nashi");
        Integer nashi = pcm.findProduktArtIdByName("Sonstiges: Nashi");
        assertEquals("temporaer", zeile(pcm.getAlleRohstoffeMitID(), "Sonstiges: Nashi").get("statusString"));
        // The merge goes through RohstoffService rather than this manager, so clearCache runs
        // before the manager is asked for the merged name again.
        new RohstoffService().fuehreZusammen(pcm.findProduktArtIdByName("Holzapfel"), List.of(nashi), null);
        pcm.clearCache();
        assertNull(pcm.findProduktArtIdByName("Sonstiges: Nashi"));
    }

    @Test
    void sonstigesGebindeDerZeileWirdNachSeinerBezeichnungGeprueft() throws Exception {
        // «Fass 30er» vollständig, «Kanister 12er» nur mit Bezeichnung (temporär, unvollständig)
        Integer fass = pcm.addGebindeAndGetId("Sonstiges: Fass 30er", "Liter", 30.0, null, null, 0, "Aktiv");
        // The row's client properties still point at «Fass 30er» while «Kanister 12er» is
        // selected; the resolver must follow the selected name and return the kanister id.
        Integer kanister = SonstigesGebindeSupport.erstelleTemporaerNurBezeichnung("Kanister 12er");
        JComboBox<String> combo = new JComboBox<>(new String[] {"Sonstiges: Fass 30er", "Sonstiges: Kanister 12er"});
        // Gebinde-Zeile nach dem Bearbeiten von «Fass 30er» (wie uebernehmeSonstigesAusDialog), dann «Kanister 12er» gewählt
        combo.putClientProperty("gebindeId_Sonstiges: Fass 30er", fass);
        combo.putClientProperty("sonstigesGebindeId", fass);
        combo.setSelectedItem("Sonstiges: Kanister 12er");
        assertEquals(kanister, ProduktionSonstigesGebindeUi.resolveSonstigesGebindeId(combo, "Sonstiges: Kanister 12er"));
        // Only the kanister entry is incomplete, so it is the single name collected from the one
        // combo.
        assertEquals(Set.of("Sonstiges: Kanister 12er"),
                ProduktionSonstigesGebindeUi.sammleUnvollstaendigeNamen(0L, List.of(combo), null));
    }
}
