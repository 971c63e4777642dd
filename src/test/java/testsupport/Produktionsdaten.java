package testsupport;

import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.FiltrationDTO;
import dto.HauptauftragDTO;
import dto.ProduktionDTO;
import dto.RohstoffDTO;
import dto.VerarbeitungDTO;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.Kunde;

import service.AuftragService;
import service.AuftragspositionService;
import service.FiltrationService;
import service.HauptauftragService;
import service.KundeService;
import service.LosService;
import service.ProduktionService;
import service.RohstoffService;
import service.VerarbeitungService;

/**
 * Gemeinsame Testdaten für Produktion und Produktionsdaten, über die Services so gespeichert, wie die
 * Dialoge sie speichern: Stammdaten (einmal je JVM), Eigenbetrieb, Kunden, Aufträge ("Auftrag erfassen")
 * und Produktionen ("Produktion erfassen", "Posten erstellen"). Vorher {@link TestDatenbank#start()}.
 */
public final class Produktionsdaten {

    public static final String APFEL = "Apfel";
    public static final String PASTEURISIERT = "Pasteurisiert";
    public static final String NATURTRUEB = "Naturtrüb";
    public static final String FLASCHE = "Flasche 1 L";
    public static final String BAG_IN_BOX = "Bag-in-Box 5 L";

    private static boolean stammdaten;

    private Produktionsdaten() {
    }

    /** Meldet den Test-Administrator an und legt Rohstoff, Verarbeitung, Filtration und die Gebinde einmal an. */
    public static synchronized void stammdaten() throws SQLException {
        TestDatenbank.anmelden();
        if (stammdaten) {
            return;
        }
        new RohstoffService().erstelleRohstoff(new RohstoffDTO(0, APFEL, "Aktiv"));
        new VerarbeitungService().erstelleVerarbeitung(new VerarbeitungDTO(0, PASTEURISIERT, "Aktiv", 365));
        new FiltrationService().erstelleFiltration(new FiltrationDTO(0, NATURTRUEB, "Aktiv"));
        // Gebinde wie in der Stammdatenverwaltung (ein vorhandenes gleichen Namens bleibt)
        ProductConfigurationManager pcm = ProductConfigurationManager.getInstance();
        pcm.addGebinde(FLASCHE, "Liter", 1.0, null, null, 1, "Aktiv");
        pcm.addGebinde(BAG_IN_BOX, "Liter", 5.0, null, null, 2, "Aktiv");
        stammdaten = true;
    }

    /** Eigenbetrieb (Kunde 1) wie im Einrichtungsassistenten, falls er fehlt. */
    public static void eigenbetrieb() throws SQLException {
        KundeService kunden = new KundeService();
        if (kunden.findById(1) == null) {
            kunden.speichereKunde(new Kunde(1, true, "Mosterei Sonnenhof AG", null, null, "Organisation", "Keller", "Anna",
                    "Obstweg", "12", null, null, null, "CH", "8500", "Frauenfeld", null, null, null, true));
        }
    }

    public static int kunde(String name) throws SQLException {
        return (int) new KundeService().speichereKunde(new Kunde(0, false, null, null, null, "Frau", name, "Anna",
                "Obstweg", "3", null, null, null, "CH", "8500", "Frauenfeld", null, null, null, true));
    }

    /**
     * Wie "Auftrag erfassen": Hauptauftrag und Auftrag offen (Apfel/Pasteurisiert/Naturtrüb), dazu die
     * Gebinde-Zeilen je Index; liefert {Hauptauftrag-ID, Auftrag-ID}.
     */
    public static long[] auftrag(long kunde, String bemerkung, Object... gebindeUndMenge) throws SQLException {
        Timestamp jetzt = new Timestamp(System.currentTimeMillis());
        long ha = new HauptauftragService().erstelleHauptauftrag(
                new HauptauftragDTO(0, (int) kunde, jetzt, "offen", bemerkung, "active", null));
        long a = new AuftragService().erstelleAuftrag(auftragDto(ha, kunde, jetzt, "offen"));
        AuftragspositionService positionen = new AuftragspositionService();
        for (int i = 0; i < gebindeUndMenge.length; i += 2) {
            positionen.aktualisiereGebindeNachIndex(a, i / 2, (String) gebindeUndMenge[i], String.valueOf(gebindeUndMenge[i + 1]), null);
        }
        return new long[] {ha, a};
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
    public static ProduktionService.KompletteProduktionAnlageErgebnis produktion(long kunde, String status,
            String produktionstyp, Object... gebindeUndMenge) throws SQLException {
        return produktion(new Timestamp(System.currentTimeMillis()), kunde, status, produktionstyp, gebindeUndMenge);
    }

    /** Wie {@link #produktion(long, String, String, Object...)}, mit gewähltem Auftrags- und Produktionsdatum. */
    public static ProduktionService.KompletteProduktionAnlageErgebnis produktion(Timestamp datum, long kunde, String status,
            String produktionstyp, Object... gebindeUndMenge) throws SQLException {
        return speichere(new HauptauftragDTO(0, (int) kunde, datum, "offen", null, "active", null), -1, datum, kunde, status,
                produktionstyp, gebindeUndMenge);
    }

    /** Wie "Posten erstellen" im Postendialog: weiterer Posten mit Produktion zu einem bestehenden Hauptauftrag. */
    public static ProduktionService.KompletteProduktionAnlageErgebnis posten(long hauptauftrag, long kunde, String status,
            Object... gebindeUndMenge) throws SQLException {
        return speichere(null, hauptauftrag, new Timestamp(System.currentTimeMillis()), kunde, status, "Lohn", gebindeUndMenge);
    }

    private static ProduktionService.KompletteProduktionAnlageErgebnis speichere(HauptauftragDTO neu, long bestehend,
            Timestamp datum, long kunde, String status, String produktionstyp, Object... gebindeUndMenge) throws SQLException {
        ProduktionService.KompletteProduktionAnlageAnfrage anfrage = new ProduktionService.KompletteProduktionAnlageAnfrage();
        anfrage.neuerHauptauftrag = neu;
        anfrage.bestehendeHauptauftragId = bestehend;
        anfrage.auftrag = auftragDto(null, kunde, datum, status);
        ProduktionDTO p = new ProduktionDTO();
        p.setProduktionsdatum(datum);
        p.setStatus(status);
        anfrage.produktion = p;
        anfrage.positionen = positionen(gebindeUndMenge);
        anfrage.auftragStatus = status;
        anfrage.produktionstypFuerNeuanlage = produktionstyp;
        ProduktionService.KompletteProduktionAnlageErgebnis e = new ProduktionService().speichereKompletteProduktionAnlage(anfrage);
        new LosService().nachProduktionSpeichern(e.getProdId(), (int) e.getAuftragId(), e.isNeuErstellt(), false);
        return e;
    }

    private static AuftragDTO auftragDto(Long hauptauftrag, long kunde, Timestamp datum, String status) {
        return new AuftragDTO(0, hauptauftrag, (int) kunde, datum, APFEL, PASTEURISIERT, NATURTRUEB, status, null, "active",
                null, null, null);
    }
}
