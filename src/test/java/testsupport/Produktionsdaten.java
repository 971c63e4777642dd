package testsupport;

import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.HauptauftragDTO;
import dto.ProduktionDTO;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.Kunde;

import service.KundeService;
import service.LosService;
import service.ProduktionService;

/**
 * Gemeinsame Testdaten für die Produktion: Gebinde wie in der Stammdatenverwaltung, Kunden und
 * Produktionen so gespeichert, wie der Dialog "Produktion erfassen" sie speichert.
 * Vorher {@link TestDatenbank#anmelden()} aufrufen.
 */
public final class Produktionsdaten {

    public static final String FLASCHE = "Flasche 1 L";
    public static final String BAG_IN_BOX = "Bag-in-Box 5 L";

    private Produktionsdaten() {
    }

    /** Legt die beiden Gebinde an (ein vorhandenes gleichen Namens bleibt). */
    public static void gebinde() {
        ProductConfigurationManager pcm = ProductConfigurationManager.getInstance();
        pcm.addGebinde(FLASCHE, "Liter", 1.0, null, null, 1, "Aktiv");
        pcm.addGebinde(BAG_IN_BOX, "Liter", 5.0, null, null, 2, "Aktiv");
    }

    /** Eigenbetrieb (Kunde 1) wie im Einrichtungsassistenten, falls er fehlt. */
    public static void eigenbetrieb() throws Exception {
        KundeService kunden = new KundeService();
        if (kunden.findById(1) == null) {
            kunden.speichereKunde(new Kunde(1, true, "Mosterei Sonnenhof AG", null, null, "Organisation", "Keller", "Anna",
                    "Obstweg", "12", null, null, null, "CH", "8500", "Frauenfeld", null, null, null, true));
        }
    }

    public static int kunde(String name) throws Exception {
        return (int) new KundeService().speichereKunde(new Kunde(0, false, null, null, null, "Frau", name, "Anna",
                "Obstweg", "3", null, null, null, "CH", "8500", "Frauenfeld", null, null, null, true));
    }

    /** Gebinde-Zeilen im Format der Dialoge: Gebinde, Menge, Gebinde, Menge, … */
    public static List<Map<String, Object>> positionen(Object... gebindeUndMenge) {
        List<Map<String, Object>> liste = new ArrayList<>();
        for (int i = 0; i < gebindeUndMenge.length; i += 2) {
            liste.add(Map.of("gebindeName", gebindeUndMenge[i], "menge", String.valueOf(gebindeUndMenge[i + 1]), "karton", ""));
        }
        return liste;
    }

    /**
     * Neue Produktion mit neuem Hauptauftrag wie im Dialog "Produktion erfassen" (status begonnen
     * oder beendet), danach die Rückverfolgbarkeit wie nach dem Speichern.
     */
    public static ProduktionService.KompletteProduktionAnlageErgebnis produktion(int kunde, String status,
            String produktionstyp, Object... gebindeUndMenge) throws Exception {
        return produktion(new Timestamp(System.currentTimeMillis()), kunde, status, produktionstyp, gebindeUndMenge);
    }

    /** Wie {@link #produktion(int, String, String, Object...)}, mit gewähltem Auftrags- und Produktionsdatum. */
    public static ProduktionService.KompletteProduktionAnlageErgebnis produktion(Timestamp jetzt, int kunde, String status,
            String produktionstyp, Object... gebindeUndMenge) throws Exception {
        return speichere(new HauptauftragDTO(0, kunde, jetzt, "offen", null, "active", null), -1, jetzt, kunde, status,
                produktionstyp, gebindeUndMenge);
    }

    /** Wie "Posten erstellen" im Postendialog: weiterer Posten mit Produktion zu einem bestehenden Hauptauftrag. */
    public static ProduktionService.KompletteProduktionAnlageErgebnis posten(long hauptauftrag, int kunde, String status,
            Object... gebindeUndMenge) throws Exception {
        return speichere(null, hauptauftrag, new Timestamp(System.currentTimeMillis()), kunde, status, "Lohn", gebindeUndMenge);
    }

    private static ProduktionService.KompletteProduktionAnlageErgebnis speichere(HauptauftragDTO neu, long bestehend,
            Timestamp jetzt, int kunde, String status, String produktionstyp, Object... gebindeUndMenge) throws Exception {
        ProduktionService.KompletteProduktionAnlageAnfrage anfrage = new ProduktionService.KompletteProduktionAnlageAnfrage();
        anfrage.neuerHauptauftrag = neu;
        anfrage.bestehendeHauptauftragId = bestehend;
        anfrage.auftrag = new AuftragDTO(0, null, kunde, jetzt, "Apfel", "Pasteurisiert", "Naturtrüb", status, null, "active",
                null, null, null);
        ProduktionDTO p = new ProduktionDTO();
        p.setProduktionsdatum(jetzt);
        p.setStatus(status);
        anfrage.produktion = p;
        anfrage.positionen = positionen(gebindeUndMenge);
        anfrage.auftragStatus = status;
        anfrage.produktionstypFuerNeuanlage = produktionstyp;
        ProduktionService.KompletteProduktionAnlageErgebnis e = new ProduktionService().speichereKompletteProduktionAnlage(anfrage);
        new LosService().nachProduktionSpeichern(e.getProdId(), (int) e.getAuftragId(), e.isNeuErstellt(), false);
        return e;
    }
}
