package testsupport;

import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.GebindeDTO;
import dto.HauptauftragDTO;

import java.sql.SQLException;
import java.sql.Timestamp;

import model.Kunde;

import service.AuftragService;
import service.GebindeService;
import service.HauptauftragService;
import service.KundeService;

/**
 * Legt Kunden, Aufträge und Gebinde so an, wie das Kundenterminal es tut (KundenNeuPanel,
 * KundenAuftragPanel, Stammdaten). Voraussetzung: {@link TestDatenbank#anmelden()}.
 */
public final class TerminalAuftrag {

    private TerminalAuftrag() {
    }

    /** Privatkunde wie aus KundenNeuPanel (Anrede als DB-Wert). */
    public static long privatkunde(String name, String tel1, String email) throws SQLException {
        return new KundeService().erstelleKunde(new Kunde(0, false, null, null, null, "Frau", name, "Anna",
                "Obstweg", "5", null, null, null, "CH", "8500", "Frauenfeld", tel1, null, email, true));
    }

    /** Neuer Hauptauftrag mit erstem Posten (KundenAuftragPanel, Fall B); liefert {Hauptauftrag, Auftrag}. */
    public static long[] auftrag(long kndId, String rohstoff, String haltbarkeit, String verarbeitung) throws SQLException {
        Timestamp heute = new Timestamp(System.currentTimeMillis());
        HauptauftragDTO ha = new HauptauftragDTO();
        ha.setKndId((int) kndId);
        ha.setDatum(heute);
        ha.setStatus("offen");
        long haId = new HauptauftragService().erstelleHauptauftrag(ha);
        return new long[] {haId, posten(haId, kndId, rohstoff, haltbarkeit, verarbeitung)};
    }

    /** Weiterer Posten zu einem Hauptauftrag (KundenAuftragPanel, Fall A). */
    public static long posten(long haId, long kndId, String rohstoff, String haltbarkeit, String verarbeitung)
            throws SQLException {
        AuftragDTO a = new AuftragDTO();
        a.setHauptauftragId(haId);
        a.setKndId((int) kndId);
        a.setRohstoff(rohstoff);
        a.setVerarbeitung(haltbarkeit);
        a.setFiltration(verarbeitung);
        a.setDatum(new Timestamp(System.currentTimeMillis()));
        a.setStatus("offen");
        return new AuftragService().erstelleAuftrag(a);
    }

    /** Gebinde aus der Stammdatenverwaltung; liefert die ID (legt es nur einmal an). */
    public static int gebinde(String bezeichnung, double liter) throws SQLException {
        GebindeService service = new GebindeService();
        for (GebindeDTO g : service.findAll()) {
            if (bezeichnung.equals(g.getBezeichnung())) {
                return g.getGebindeId();
            }
        }
        GebindeDTO dto = new GebindeDTO();
        dto.setBezeichnung(bezeichnung);
        dto.setEinheit("Liter");
        dto.setMenge(liter);
        int id = service.erstelleGebinde(dto);
        ProductConfigurationManager.getInstance().clearCache();
        return id;
    }
}
