package testsupport;

import dto.AuftragDTO;
import dto.FiltrationDTO;
import dto.GebindeDTO;
import dto.HauptauftragDTO;
import dto.ProduktionDTO;
import dto.RohstoffDTO;
import dto.VerarbeitungDTO;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.Kunde;

import service.AuftragService;
import service.FiltrationService;
import service.GebindeService;
import service.HauptauftragService;
import service.KundeService;
import service.ProduktionService;
import service.RohstoffService;
import service.VerarbeitungService;

/**
 * Testdaten für die Produktionsdaten-Jobs, angelegt über die Services so, wie die Dialoge sie
 * aufrufen: Stammdaten (einmal je JVM), Kunden, Aufträge (AuftragErfassenDialog) und manuell
 * erfasste Produktionen (ManuelleProduktionDialog). Vorher {@link TestDatenbank#start()}.
 */
public final class Produktionsdaten {

    public static final String APFEL = "Apfel";
    public static final String PASTEURISIERT = "Pasteurisiert";
    public static final String NATURTRUEB = "Naturtrueb";
    public static final String BIB10 = "Bag-in-Box 10 L";

    private static boolean stammdaten;

    private Produktionsdaten() {
    }

    /** Meldet den Test-Administrator an und legt Rohstoff, Verarbeitung, Filtration und Gebinde einmal an. */
    public static synchronized void stammdaten() throws SQLException {
        TestDatenbank.anmelden();
        if (stammdaten) {
            return;
        }
        new RohstoffService().erstelleRohstoff(new RohstoffDTO(0, APFEL, "Aktiv"));
        new VerarbeitungService().erstelleVerarbeitung(new VerarbeitungDTO(0, PASTEURISIERT, "Aktiv", 365));
        new FiltrationService().erstelleFiltration(new FiltrationDTO(0, NATURTRUEB, "Aktiv"));
        new GebindeService().erstelleGebinde(new GebindeDTO(0, BIB10, "Liter", 10.0, null, null, 0, "Aktiv"));
        stammdaten = true;
    }

    public static long kunde(String name) throws SQLException {
        return new KundeService().speichereKunde(new Kunde(0, false, null, null, null, "Herr", name, "Hans",
                "Obstweg", "1", null, null, null, "CH", "8500", "Frauenfeld", null, null, null, true));
    }

    /** Hauptauftrag mit einem offenen Auftrag (Apfel/Pasteurisiert/Naturtrueb); liefert die Hauptauftrag-ID. */
    public static long auftrag(long kundeId, LocalDate datum, String bemerkung) throws SQLException {
        HauptauftragDTO ha = new HauptauftragDTO();
        ha.setKndId((int) kundeId);
        ha.setDatum(Timestamp.valueOf(datum.atStartOfDay()));
        ha.setStatus("offen");
        ha.setBemerkung(bemerkung);
        ha.setDeleteStatus("active");
        long haId = new HauptauftragService().erstelleHauptauftrag(ha);
        new AuftragService().erstelleAuftrag(auftragDto(haId, kundeId, datum, "offen"));
        return haId;
    }

    /**
     * Produktion wie „Produktion erfassen“: neuer Hauptauftrag, Auftrag, Produktion und Positionen
     * ({@code stueck} × {@link #BIB10}) in einer Transaktion; Status "beendet" oder "begonnen".
     */
    public static ProduktionService.KompletteProduktionAnlageErgebnis produktion(long kundeId, LocalDate datum,
            int stueck, String status) throws SQLException {
        ProduktionService.KompletteProduktionAnlageAnfrage a = new ProduktionService.KompletteProduktionAnlageAnfrage();
        a.neuerHauptauftrag = new HauptauftragDTO();
        a.neuerHauptauftrag.setKndId((int) kundeId);
        a.neuerHauptauftrag.setDatum(Timestamp.valueOf(datum.atStartOfDay()));
        a.neuerHauptauftrag.setStatus("offen");
        a.neuerHauptauftrag.setDeleteStatus("active");
        a.auftrag = auftragDto(0, kundeId, datum, status);
        a.auftragStatus = status;
        a.positionen = positionen(stueck);
        a.produktionstypFuerNeuanlage = "Lohn";
        a.produktion = new ProduktionDTO();
        a.produktion.setProduktionsdatum(Timestamp.valueOf(datum.atTime(10, 0)));
        a.produktion.setStatus(status);
        return new ProduktionService().speichereKompletteProduktionAnlage(a);
    }

    /** Positionsliste wie aus den Gebinde-Zeilen der Produktionsdialoge. */
    public static List<Map<String, Object>> positionen(int stueck) {
        List<Map<String, Object>> positionen = new ArrayList<>();
        positionen.add(new java.util.HashMap<>(Map.of("gebindeName", BIB10, "menge", String.valueOf(stueck))));
        return positionen;
    }

    private static AuftragDTO auftragDto(long haId, long kundeId, LocalDate datum, String status) {
        AuftragDTO a = new AuftragDTO();
        if (haId > 0) {
            a.setHauptauftragId(haId);
        }
        a.setKndId((int) kundeId);
        a.setRohstoff(APFEL);
        a.setVerarbeitung(PASTEURISIERT);
        a.setFiltration(NATURTRUEB);
        a.setDatum(Timestamp.valueOf(datum.atStartOfDay()));
        a.setStatus(status);
        a.setDeleteStatus("active");
        return a;
    }
}
