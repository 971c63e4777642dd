/*
 * Creates test data through the application's services the same way the dialogs do. This covers
 * master data once per JVM, the own company as customer 1, customers, orders, terminal orders and
 * productions. Callers start the database first, then call stammdaten, which also logs in the
 * admin. The order and production methods default to the fruit, processing and filtration names
 * defined here, so those entries must exist. Orders and productions share one step that creates or
 * reuses a main order and returns its id together with the new order's id.
 */
package testsupport;

import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.ErpTransferData;
import dto.FiltrationDTO;
import dto.GebindeDTO;
import dto.HauptauftragDTO;
import dto.KategorieAuswahlEintrag;
import dto.ProduktionDTO;
import dto.RohstoffDTO;
import dto.VerarbeitungDTO;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.Kunde;

import service.AuftragService;
import service.AuftragspositionService;
import service.FiltrationService;
import service.GebindeService;
import service.HauptauftragService;
import service.KategorieService;
import service.KundeService;
import service.LosService;
import service.ProduktionService;
import service.RohstoffService;
import service.VerarbeitungService;

/**
 * Gemeinsame Testdaten für Produktion, Produktionsdaten und Kundenterminal, über die Services so gespeichert, wie
 * die Dialoge sie speichern: Stammdaten (einmal je JVM), Eigenbetrieb, Kunden, Aufträge ("Auftrag erfassen",
 * Kundenterminal) und Produktionen ("Produktion erfassen", "Posten erstellen"). Vorher {@link TestDatenbank#start()}.
 */
public final class Produktionsdaten {

    public static final String APFEL = "Apfel";
    public static final String PASTEURISIERT = "Pasteurisiert";
    public static final String NATURTRUEB = "Naturtrüb";
    public static final String FLASCHE = "Flasche 1 L";
    public static final String BAG_IN_BOX = "Bag-in-Box 5 L";

    /**
     * Set only after all master data were saved, so a failure leaves it false and the next call
     * tries again; shared by every test class in the JVM.
     */
    private static boolean stammdaten;

    private Produktionsdaten() {
    }

    /** Meldet den Test-Administrator an und legt Rohstoff, Verarbeitung, Filtration und die Gebinde einmal an. */
    public static synchronized void stammdaten() throws SQLException {
        // Login runs on every call, before the flag check, so each caller is logged in even when
        // the data already exist.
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
        // Created only when no customer with id 1 exists; the constructor gets id 1 explicitly,
        // unlike kunde, which passes 0 and takes the id the service returns.
        if (kunden.findById(1) == null) {
            kunden.speichereKunde(new Kunde(1, true, "Mosterei Sonnenhof AG", null, null, "Organisation", "Keller", "Anna",
                    "Obstweg", "12", null, null, null, "CH", "8500", "Frauenfeld", null, null, null, true));
        }
    }

    public static int kunde(String name) throws SQLException {
        return kunde(name, null);
    }

    /** Kunde mit AgroOffice-Kundennummer für den ERPTransfer (null = ohne). */
    public static int kunde(String name, String agroKundenNr) throws SQLException {
        // The id the service returns as a long is narrowed to int.
        return (int) new KundeService().speichereKunde(new Kunde(0, false, null, null, null, null, "Frau", name, "Anna",
                "Obstweg", "3", null, null, null, "CH", "8500", "Frauenfeld", null, null, null, true, agroKundenNr));
    }

    /**
     * Wie "Auftrag erfassen": Hauptauftrag und Auftrag offen (Apfel/Pasteurisiert/Naturtrüb), dazu die
     * Gebinde-Zeilen je Index; liefert {Hauptauftrag-ID, Auftrag-ID}.
     */
    public static long[] auftrag(long kunde, String bemerkung, Object... gebindeUndMenge) throws SQLException {
        // Passing 0 creates a new main order with the current time and status offen; bemerkung
        // goes only onto that main order.
        long[] ids = erfasse(0, auftragDto(null, kunde, new Timestamp(System.currentTimeMillis()), "offen"), bemerkung);
        AuftragspositionService positionen = new AuftragspositionService();
        // Arguments come in pairs of container name and quantity, and pair i/2 becomes row index
        // i/2. Example: Flasche 1 L, 10, Bag-in-Box 5 L, 3 gives row 0 with "10" and row 1 with
        // "3". An odd count fails at the missing quantity.
        for (int i = 0; i < gebindeUndMenge.length; i += 2) {
            positionen.aktualisiereGebindeNachIndex(ids[1], i / 2, (String) gebindeUndMenge[i], String.valueOf(gebindeUndMenge[i + 1]), null);
        }
        return ids;
    }

    /**
     * Wie das Kundenterminal (KundenAuftragPanel): Posten mit Art, Verarbeitung und Filtration zu einem neuen
     * (hauptauftrag 0) oder bestehenden Hauptauftrag; den DeleteStatus setzen die Services nach den AGB.
     * Liefert {Hauptauftrag-ID, Auftrag-ID}.
     */
    public static long[] terminalauftrag(long hauptauftrag, long kunde, String art, String verarbeitung, String filtration)
            throws SQLException {
        AuftragDTO a = auftragDto(null, kunde, new Timestamp(System.currentTimeMillis()), "offen", art, verarbeitung, filtration);
        // A null delete status also reaches a newly created main order, because erfasse copies it
        // from the order.
        a.setDeleteStatus(null);
        return erfasse(hauptauftrag, a, null);
    }

    private static long[] erfasse(long ha, AuftragDTO a, String bemerkung) throws SQLException {
        // Zero or negative means no main order yet. One is then created from the order's customer,
        // date and delete status with status offen. The order is linked to it and saved, and the
        // result is {main order id, order id}.
        if (ha <= 0) {
            ha = new HauptauftragService().erstelleHauptauftrag(
                    new HauptauftragDTO(0, a.getKndId(), a.getDatum(), "offen", bemerkung, a.getDeleteStatus(), null));
        }
        a.setHauptauftragId(ha);
        return new long[] {ha, new AuftragService().erstelleAuftrag(a)};
    }

    /** Gebinde-Zeilen im Format der Dialoge: Gebinde, Menge, Gebinde, Menge, … */
    public static List<Map<String, Object>> positionen(Object... gebindeUndMenge) {
        List<Map<String, Object>> liste = new ArrayList<>();
        for (int i = 0; i < gebindeUndMenge.length; i += 2) {
            // Map.of rejects null, so neither name nor quantity may be null. The quantity is
            // stored as text, e.g. 10 becomes "10", and the carton field stays empty.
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
        // A new main order object with id 0 plus existing id -1 makes the service create the main
        // order; the given date is used as both order date and production date.
        return speichere(new HauptauftragDTO(0, (int) kunde, datum, "offen", null, "active", null), -1, datum, kunde, status,
                produktionstyp, auftragDto(null, kunde, datum, status), null, null, gebindeUndMenge);
    }

    /**
     * Wie {@link #produktion(Timestamp, long, String, String, Object...)} mit eigener Art, Verarbeitung und Filtration,
     * dazu die Konten wie bei aktiver Produktionskontierung (Kategorie-IDs, sonst null).
     */
    public static ProduktionService.KompletteProduktionAnlageErgebnis produktion(Timestamp datum, long kunde, String status,
            String art, String verarbeitung, String filtration, Integer artKonto, Integer verarbeitungKonto,
            Object... gebindeUndMenge) throws SQLException {
        // The production type here is always Lohn, unlike the overload above where the caller
        // chooses it.
        return speichere(new HauptauftragDTO(0, (int) kunde, datum, "offen", null, "active", null), -1, datum, kunde, status,
                "Lohn", auftragDto(null, kunde, datum, status, art, verarbeitung, filtration), artKonto, verarbeitungKonto,
                gebindeUndMenge);
    }

    /** Wie "Posten erstellen" im Postendialog: weiterer Posten mit Produktion zu einem bestehenden Hauptauftrag. */
    public static ProduktionService.KompletteProduktionAnlageErgebnis posten(long hauptauftrag, long kunde, String status,
            Object... gebindeUndMenge) throws SQLException {
        Timestamp jetzt = new Timestamp(System.currentTimeMillis());
        // No new main order object but an existing id, so the order is added to that main order.
        return speichere(null, hauptauftrag, jetzt, kunde, status, "Lohn", auftragDto(null, kunde, jetzt, status), null, null,
                gebindeUndMenge);
    }

    private static ProduktionService.KompletteProduktionAnlageErgebnis speichere(HauptauftragDTO neu, long bestehend,
            Timestamp datum, long kunde, String status, String produktionstyp, AuftragDTO auftrag, Integer artKonto,
            Integer verarbeitungKonto, Object... gebindeUndMenge) throws SQLException {
        // The request holds the main order (new object or existing id), the order and the
        // production with date, status and optional category ids. It also holds the container
        // rows, an order status equal to the production status, and the production type used when
        // something is created new.
        ProduktionService.KompletteProduktionAnlageAnfrage anfrage = new ProduktionService.KompletteProduktionAnlageAnfrage();
        anfrage.neuerHauptauftrag = neu;
        anfrage.bestehendeHauptauftragId = bestehend;
        anfrage.auftrag = auftrag;
        ProduktionDTO p = new ProduktionDTO();
        p.setProduktionsdatum(datum);
        p.setStatus(status);
        p.setArtKategorieId(artKonto);
        p.setVerarbeitungKategorieId(verarbeitungKonto);
        anfrage.produktion = p;
        anfrage.positionen = positionen(gebindeUndMenge);
        anfrage.auftragStatus = status;
        anfrage.produktionstypFuerNeuanlage = produktionstyp;
        ProduktionService.KompletteProduktionAnlageErgebnis e = new ProduktionService().speichereKompletteProduktionAnlage(anfrage);
        // Traceability is updated after the save, as the dialog does. It gets the production id,
        // the order id narrowed to int and whether the save created a new entry.
        new LosService().nachProduktionSpeichern(e.getProdId(), (int) e.getAuftragId(), e.isNeuErstellt(), false);
        return e;
    }

    /** Gebinde wie im Gebinde-Dialog, mit Konto (Kategorie-ID oder null) und ggf. ERPTransfer-Zuordnung. */
    public static int gebinde(String bezeichnung, double liter, Integer kategorieId, GebindeDTO erp) throws SQLException {
        // A passed ERP-filled object is reused, so its transfer fields are saved with the
        // container; name, unit Liter, amount and category are always overwritten.
        GebindeDTO g = erp != null ? erp : new GebindeDTO();
        g.setBezeichnung(bezeichnung);
        g.setEinheit("Liter");
        g.setMenge(liter);
        g.setKategorieId(kategorieId);
        int id = new GebindeService().erstelleGebinde(g);
        // The configuration manager's cache is cleared so later lookups see the new container.
        ProductConfigurationManager.getInstance().clearCache();
        return id;
    }

    /** ERPTransfer-Zuordnung wie im Stammdaten-Dialog (MWST-Code 2 = 2.6 %, Zuordnung «geprüft»). */
    public static <T extends ErpTransferData> T erp(T dto, String artikelNr, String einheit, String preis) {
        // Sets the transfer fields on the given object and returns it, so the call can be nested,
        // e.g. gebinde(name, 1.0, null, erp(new GebindeDTO(), ...)); preis must parse as a
        // BigDecimal such as "1.20".
        dto.setErpTransferArtikelNr(artikelNr);
        dto.setErpTransferEinheit(einheit);
        dto.setErpTransferPreis(new BigDecimal(preis));
        dto.setErpTransferMwstId("2");
        dto.setErpTransferMwstSatz("2.6");
        dto.setErpTransferErfolgskonto("3200");
        dto.setErpTransferSyncStatus("geprueft");
        return dto;
    }

    /** Kategorie-ID eines Kontos aus dem Standard-Kontenrahmen (Frucht-, Gebinde- oder Verarbeitungskonto). */
    public static int konto(String konto) throws SQLException {
        KategorieService ks = new KategorieService();
        // Fruit, container and processing accounts are merged in that order. The first entry whose
        // account number equals the argument wins, and no match throws NoSuchElementException.
        List<KategorieAuswahlEintrag> alle = new ArrayList<>(ks.findAktiveFruchtKontenMitBezeichnung());
        alle.addAll(ks.findAktiveGebindeKontenMitBezeichnung());
        alle.addAll(ks.findAktiveVerarbeitungKontenMitBezeichnung());
        return alle.stream().filter(k -> k.getKonto().equals(konto)).findFirst().orElseThrow().getKategorieId();
    }

    private static AuftragDTO auftragDto(Long hauptauftrag, long kunde, Timestamp datum, String status) {
        return auftragDto(hauptauftrag, kunde, datum, status, APFEL, PASTEURISIERT, NATURTRUEB);
    }

    private static AuftragDTO auftragDto(Long hauptauftrag, long kunde, Timestamp datum, String status, String art,
            String verarbeitung, String filtration) {
        // Order id 0 and delete status active. hauptauftrag is null in every call here: erfasse
        // sets the link for orders, and production requests carry the main order separately.
        return new AuftragDTO(0, hauptauftrag, (int) kunde, datum, art, verarbeitung, filtration, status, null, "active",
                null, null, null);
    }
}
