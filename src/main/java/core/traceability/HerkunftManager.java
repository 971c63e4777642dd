package core.traceability;

import core.Config;

import dto.EinsatzDTO;
import dto.HerkunftDTO;

import java.util.ArrayList;
import java.util.List;

import service.EinsatzService;
import service.HerkunftService;

import util.LogManager;

/**
 * Verwaltung der Herkunftseinträge für Produktionen
 * 
 * Ermöglicht die Verknüpfung zwischen verschiedenen Produktionen
 * (z.B. Apfelmost aus 3 Produktionen, Apfelschorle aus dieser 1 Produktion)
 * 
 * Zweck:
 * Stellt Funktionen zum Speichern, Laden und Löschen von Herkunftseinträgen
 * bereit. Ermöglicht die Saft-Berechnung (Kilogramm ↔ Liter) basierend auf
 * dem Saftausbeute-Faktor.
 * 
 * Datenbank:
 * Nutzt den HerkunftService für Datenbankzugriffe.
 * 
 * Konfiguration:
 * Der Saftausbeute-Faktor wird in der Konfiguration gespeichert.
 * Standardwert: 0.7 (70% Saftausbeute)
 * 
 * NICHT MOCKBAR, weil alle Methoden static sind.
 */
public class HerkunftManager {
    
    private static final LogManager logger = LogManager.getInstance();
    private static final HerkunftService herkunftService = new HerkunftService();
    
    /** Konfigurationsschlüssel für den Saftausbeute-Faktor */
    private static final String SAFTAUSBEUTE_FAKTOR_KEY = "saftausbeute.faktor";
    
    /** Standardwert für den Saftausbeute-Faktor (70%) */
    private static final double DEFAULT_SAFTAUSBEUTE_FAKTOR = 0.7;
    
    /**
     * Speichert einen neuen Herkunftseintrag in der Datenbank
     *
     * @param eintrag Der zu speichernde Herkunftseintrag
     * @return true wenn das Speichern erfolgreich war
     */
    public static boolean speichereHerkunftEintrag(HerkunftEintrag eintrag) {
        // Null or invalid entries are rejected before any service call, so nothing is written and
        // the caller only sees false.
        if (eintrag == null || !eintrag.isValid()) {
            logger.logWarning("Ungültiger Herkunftseintrag zum Speichern");
            return false;
        }
        
        try {
            // Konvertiere HerkunftEintrag zu HerkunftDTO
            HerkunftDTO dto = new HerkunftDTO();
            // A missing customer id is stored as 0 in the DTO, not as null.
            dto.setKndId(eintrag.getKndId() != null ? eintrag.getKndId().intValue() : 0);
            dto.setHerkunftsart(eintrag.getHerkunftsart());
            dto.setSorte(eintrag.getSorte());
            dto.setMengeKg(eintrag.getMengeKg());
            // The production method is always written as null from this path.
            dto.setProduktionsmethode(null); // HerkunftEintrag hat kein Feld dafür
            dto.setBemerkung(eintrag.getBemerkung());
            
            // The new id links the entry to its production (Tabelle_Einsatz) and is logged; callers
            // get a boolean and cannot learn which row was created.
            long neueId = herkunftService.erstelleHerkunft(dto);
            if (eintrag.getProdId() != null) {
                new EinsatzService().erstelleEinsatz(new EinsatzDTO(null, eintrag.getProdId(), (int) neueId));
            }
            logger.logInfo("Herkunftseintrag erfolgreich gespeichert (ID: " + neueId + ")");
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern des Herkunftseintrags", e);
            return false;
        }
    }
    
    /**
     * Lädt alle Herkunftseinträge für eine bestimmte Produktion
     *
     * @param prodId Die Produktions-ID
     * @return Liste der Herkunftseinträge (kann leer sein)
     */
    public static List<HerkunftEintrag> ladeHerkunftZuProduktion(int prodId) {
        // The list is created before the try so that a failed load still returns a list, never
        // null.
        List<HerkunftEintrag> eintraege = new ArrayList<>();
        
        try {
            List<HerkunftDTO> dtos = herkunftService.findByProduktion(prodId);
            
            // Konvertiere HerkunftDTO zu HerkunftEintrag
            for (HerkunftDTO dto : dtos) {
                HerkunftEintrag eintrag = new HerkunftEintrag(
                    (int) dto.getHerkunftId(),  // id
                    dto.getHerkunftsart(),     // herkunftsart
                    dto.getKndId(),            // kndId
                    null,                      // nameFreitext (nicht in HerkunftDTO)
                    dto.getSorte(),            // sorte
                    dto.getBemerkung(),        // bemerkung
                    dto.getMengeKg(),          // mengeKg
                    null                       // erstelltAm (nicht in HerkunftDTO)
                );
                // If an exception happens partway through the loop, the entries converted so far
                // stay in the list and are returned.
                eintraege.add(eintrag);
            }
            
            logger.logInfo("Herkunftseinträge für Produktion " + prodId + " geladen: " + eintraege.size() + " Einträge");
            
        } catch (Exception e) {
            // Failures are only logged, so callers cannot tell a failed load from a production
            // without entries.
            logger.logError("Fehler beim Laden der Herkunftseinträge für Produktion " + prodId, e);
        }
        
        return eintraege;
    }
    
    /**
     * Löscht alle Herkunftseinträge für eine bestimmte Produktion
     *
     * @param prodId Die Produktions-ID
     * @return true wenn das Löschen erfolgreich war
     */
    public static boolean loescheAlleHerkunftZuProduktion(int prodId) {
        try {
            herkunftService.loescheAlleHerkunftZuProduktion(prodId);
            logger.logInfo("Alle Herkunftseinträge für Produktion " + prodId + " erfolgreich gelöscht");
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Löschen der Herkunftseinträge für Produktion " + prodId, e);
            return false;
        }
    }
    
    /**
     * Erstellt einen neuen Herkunftseintrag für eine Produktion
     * 
     * @param prodId Die Produktions-ID
     * @param chargeId Die Charge-ID
     * @param kndId Die Kunden-ID (kann null sein)
     * @param bezeichnung Freitext/Bezeichnung (optional)
     * @param herkunftsart die Herkunftsart
     * @param mengeKg Die Menge in Kilogramm (optional)
     * @param bemerkung Optionale Bemerkung
     * @return Das erstellte HerkunftEintrag-Objekt
     */
    public static HerkunftEintrag erstelleHerkunftEintrag(int prodId,
            String chargeId, Integer kndId, String bezeichnung, String herkunftsart,
            Double mengeKg, String bemerkung) {
        
        // This only builds the object. Nothing is persisted until it is passed to
        // speichereHerkunftEintrag.
        return new HerkunftEintrag(prodId, chargeId, kndId, bezeichnung, herkunftsart, mengeKg, bemerkung);
    }
    
    /**
     * Prüft ob für eine Produktion bereits Herkunftseinträge existieren
     *
     * @param prodId Die Produktions-ID
     * @return true wenn Herkunftseinträge vorhanden sind
     */
    public static boolean hatHerkunftseintraege(int prodId) {
        // This loads and converts every entry just to test for emptiness. A failed load also
        // yields false here.
        List<HerkunftEintrag> eintraege = ladeHerkunftZuProduktion(prodId);
        return !eintraege.isEmpty();
    }
    
    // ========== SAFTAUSBEUTE-FUNKTIONEN ==========
    
    /**
     * Lädt den aktuellen Saftausbeute-Faktor aus der Konfiguration
     *
     * @return Der Saftausbeute-Faktor (z.B. 0.7 für 70%)
     */
    public static double getSaftausbeuteFaktor() {
        // DEFAULT_SAFTAUSBEUTE_FAKTOR is passed as the fallback value. The factor is read on every
        // call, so a change through setSaftausbeuteFaktor affects the next calculation.
        return Config.getDouble(SAFTAUSBEUTE_FAKTOR_KEY, DEFAULT_SAFTAUSBEUTE_FAKTOR);
    }
    
    /**
     * Setzt den Saftausbeute-Faktor in der Konfiguration
     *
     * @param faktor Der neue Faktor (z.B. 0.7 für 70%)
     */
    public static void setSaftausbeuteFaktor(double faktor) {
        // The value is stored as text without a range check, so 0 or negative factors are
        // accepted.
        Config.setValue(SAFTAUSBEUTE_FAKTOR_KEY, String.valueOf(faktor));
        logger.logInfo("Saftausbeute-Faktor auf " + faktor + " gesetzt");
    }
    
    /**
     * Berechnet die Menge (in Kilogramm) basierend auf dem Saftausbeute-Faktor
     *
     * @param liter Die Menge in Litern
     * @return Die Menge in Kilogramm
     */
    public static double berechneMenge(double liter) {
        double faktor = getSaftausbeuteFaktor();
        // Inverse of berechneLiter with the same factor, e.g. 70 l / 0.7 = 100 kg. A factor of 0
        // gives Infinity, or NaN for 0 litres, and no exception.
        return liter / faktor;
    }
    
    /**
     * Berechnet die Saft-Menge (in Litern) basierend auf dem Saftausbeute-Faktor
     *
     * @param mengeKg Die Menge in Kilogramm
     * @return Die Menge in Litern
     */
    public static double berechneLiter(double mengeKg) {
        double faktor = getSaftausbeuteFaktor();
        // Example: 100 kg * 0.7 = 70 l with the default factor.
        return mengeKg * faktor;
    }
}
