/*
 * Static entry point for storing and querying Einsatz entries, turning EinsatzEintrag into
 * EinsatzDTO and back through service objects held in static fields that all calls share. Saving
 * an Einsatz for an Auftrag first finds or creates the Produktion, may create a Charge, looks up
 * the Charge id, and then goes through speichereEinsatz and resolveProdId to the EinsatzService.
 * Loading methods query by Charge, Auftrag, Herkunft or Sorte and look up the Charge id once for
 * each returned row. Public methods that call services catch every exception and log it, then
 * report false or an empty or partly filled list instead of throwing.
 */
package core.traceability;

import core.Config;

import dto.EinsatzDTO;
import dto.LosDTO;
import dto.ProduktionDTO;

import java.util.ArrayList;
import java.util.List;

import service.EinsatzService;
import service.HerkunftService;
import service.KundeService;
import service.LosService;
import service.ProduktionService;

import util.LogManager;

/**
 * Manager für Einsätze in der Traceability-Datenbank
 */
public class EinsatzManager {

    /**
     * One shared logger instance for all static methods.
     */
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Created once when the class loads and reused by every static call.
     */
    private static final EinsatzService einsatzService = new EinsatzService();
    private static final ProduktionService produktionService = new ProduktionService();
    private static final LosService chargeService = new LosService();
    private static final HerkunftService herkunftService = new HerkunftService();
    private static final KundeService kundeService = new KundeService();

    /**
     * Speichert einen neuen Einsatzeintrag
     */
    public static boolean speichereEinsatz(EinsatzEintrag eintrag) {
        // A null or invalid entry is refused before any service call, with a warning and false
        // instead of an exception.
        if (eintrag == null || !eintrag.isValid()) {
            logger.logWarning("Ungültiger Einsatzeintrag zum Speichern");
            return false;
        }

        // resolveProdId may throw IllegalArgumentException when neither a production id nor a
        // known Charge is present; the catch below turns that into false.
        try {
            // DTO erstellen und speichern
            EinsatzDTO dto = new EinsatzDTO(
                eintrag.getEinsatzId() != null ? eintrag.getEinsatzId().longValue() : null,
                resolveProdId(eintrag),
                eintrag.getHerkunftId()
            );

            // The new id is only logged; the passed entry keeps its old einsatzId.
            long neueId = einsatzService.erstelleEinsatz(dto);
            logger.logInfo("Einsatzeintrag erfolgreich gespeichert: " + eintrag + " (ID: " + neueId + ")");
            return true;

        } catch (Exception e) {
            logger.logError("Fehler beim Speichern des Einsatzeintrags", e);
            return false;
        }
    }


    /**
     * Speichert einen neuen Einsatz aus Auftragsdaten
     */
    public static boolean speichereEinsatzProAuftrag(int auftragId, int herkunftId,
                                                     String rohstoff, double mengeKg) {
        try {
            // Verwende den Produktion-Service um Produktion für Auftrag zu finden oder zu erstellen
            long prodId;
            // An Auftrag reuses its existing Produktion; only when none exists is one created with
            // status "aktiv".
            if (produktionService.existiertFuerAuftrag(auftragId)) {
                prodId = produktionService.findProdIdByAuftrag(auftragId);
            } else {
                ProduktionDTO neueProduktion = new ProduktionDTO();
                neueProduktion.setAuftragId(auftragId);
                neueProduktion.setStatus("aktiv");
                prodId = produktionService.erstelleProduktion(neueProduktion);
                
                // An id of zero or less counts as failure, and the method returns before any
                // Charge is created.
                if (prodId <= 0) {
                    logger.logError("Konnte keine Produktion für Auftrag " + auftragId + " erstellen",
                                   new Exception("Produktionserstellung fehlgeschlagen"));
                    return false;
                }
                logger.logInfo("Neue Produktion " + prodId + " für Auftrag " + auftragId + " erstellt");

                // Automatisch Charge für neue Produktion erstellen - nur wenn Code-Rückverfolgbarkeit aktiviert ist
                if (Config.isTraceabilityEnabled()) {
                    // A failing Charge creation only logs a warning; control continues to the
                    // Charge lookup below, which decides whether saving goes ahead.
                    try {
                        String chargeId = LosManager.generateChargeIdForMainDatabase((int) prodId);
                        if (chargeId != null) {
                            logger.logInfo("Automatisch Charge " + chargeId + " für neue Produktion " + prodId + " erstellt");
                        } else {
                            logger.logWarning("Konnte keine Charge für neue Produktion " + prodId + " erstellen");
                        }
                    } catch (Exception e) {
                        logger.logWarning("Fehler bei automatischer Charge-Erstellung für Produktion " + prodId + ": " + e.getMessage());
                    }
                } else {
                    logger.logInfo("Rückverfolgbarkeit ist deaktiviert - keine Charge wird für Produktion " + prodId + " erstellt");
                }
            }

            // Charge-ID holen
            String chargeId = chargeService.findLosIdByProduktion((int) prodId);
            // With no Charge for the production, the Einsatz cannot be saved. This happens, for
            // example, when traceability is disabled, a new production was just created and no
            // Charge exists for it yet.
            if (chargeId == null) {
                logger.logWarning("Keine Charge-ID für Produktion " + prodId + " gefunden");
                return false;
            }

            // Einsatzeintrag erstellen (nur die benötigten Felder)
            EinsatzEintrag einsatzEintrag = new EinsatzEintrag(chargeId, herkunftId);
            // Only chargeId and herkunftId are placed in the entry; the production id is recovered
            // later from the Charge in resolveProdId.
            return speichereEinsatz(einsatzEintrag);

        } catch (Exception e) {
            logger.logError("Fehler beim Speichern des Einsatzes für Auftrag " + auftragId, e);
            return false;
        }
    }

    /**
     * Lädt alle Einsätze für einen Charge
     */
    public static List<EinsatzEintrag> ladeEinsaetzeProCharge(String chargeId) {
        // Returned empty on error; if an exception occurs partway through the loop, the entries
        // added so far are still returned.
        List<EinsatzEintrag> einsaetze = new ArrayList<>();

        try {
            List<EinsatzDTO> dtos = einsatzService.findByCharge(chargeId);
            for (EinsatzDTO dto : dtos) {
                // Each row costs one extra Charge lookup by production id, narrowed to int;
                // rohstoff and mengeKg stay null.
                EinsatzEintrag eintrag = new EinsatzEintrag(
                    dto.getEinsatzId() != null ? dto.getEinsatzId().intValue() : null,
                    (int) dto.getProdId(),
                    chargeService.findLosIdByProduktion((int) dto.getProdId()),
                    dto.getHerkunftId(),
                    null,
                    null
                );
                einsaetze.add(eintrag);
            }

            logger.logInfo("Lade " + einsaetze.size() + " Einsätze für Charge " + chargeId);

        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Einsätze für Charge " + chargeId, e);
        }

        return einsaetze;
    }

    /**
     * Lädt alle Einsätze für einen Auftrag
     */
    public static List<EinsatzEintrag> ladeEinsaetzeProAuftrag(int auftragId) {
        List<EinsatzEintrag> einsaetze = new ArrayList<>();

        try {
            // Zuerst Charge-IDs für den Auftrag finden
            List<String> chargeIds = einsatzService.findChargeIdsByAuftrag(auftragId);
            // A null or empty list of Charge ids yields an empty result without a log line.
            if (chargeIds != null && !chargeIds.isEmpty()) {
                for (String chargeId : chargeIds) {
                    // ladeEinsaetzeProCharge catches its own errors, so a failing Charge adds
                    // nothing and the loop carries on with the next one.
                    einsaetze.addAll(ladeEinsaetzeProCharge(chargeId));
                }

                logger.logInfo("Lade " + einsaetze.size() + " Einsätze für Auftrag " + auftragId +
                               " (über " + chargeIds.size() + " Chargen)");
            }

        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Einsätze für Auftrag " + auftragId, e);
        }

        return einsaetze;
    }

    /**
     * Löscht alle Einsätze zu einem Charge
     */
    public static boolean loescheEinsaetzeZuCharge(String chargeId) {
        try {
            // true reports only that the service call did not throw.
            einsatzService.loescheEinsaetzeByCharge(chargeId);
            logger.logInfo("Einsätze für Charge " + chargeId + " erfolgreich gelöscht");
            return true;

        } catch (Exception e) {
            logger.logError("Fehler beim Löschen der Einsätze für Charge " + chargeId, e);
            return false;
        }
    }

    /**
     * Lädt Einsätze basierend auf einer Herkunft-ID
     */
    public static List<EinsatzEintrag> ladeEinsaetzeProHerkunft(int herkunftId) {
        List<EinsatzEintrag> einsaetze = new ArrayList<>();

        try {
            // Maps rows exactly as ladeEinsaetzeProCharge does, including the Charge lookup for
            // each row.
            List<EinsatzDTO> dtos = einsatzService.findByHerkunft(herkunftId);
            for (EinsatzDTO dto : dtos) {
                EinsatzEintrag eintrag = new EinsatzEintrag(
                    dto.getEinsatzId() != null ? dto.getEinsatzId().intValue() : null,
                    (int) dto.getProdId(),
                    chargeService.findLosIdByProduktion((int) dto.getProdId()),
                    dto.getHerkunftId(),
                    null,
                    null
                );
                einsaetze.add(eintrag);
            }

            logger.logInfo("Lade " + einsaetze.size() + " Einsätze für Herkunft " + herkunftId);

        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Einsätze für Herkunft " + herkunftId, e);
        }

        return einsaetze;
    }

    /**
     * Lädt Einsätze basierend auf der erwarteten Apfelsorte aus Herkunftsdaten
     */
    public static List<EinsatzEintrag> ladeEinsaetzeProSorte(String sorte) {
        List<EinsatzEintrag> einsaetze = new ArrayList<>();

        // A null or blank sorte is refused before the query; the query then uses the trimmed
        // value, while the log line shows the value as passed.
        if (sorte == null || sorte.trim().isEmpty()) {
            logger.logWarning("Ungültiger Sorte-Parameter");
            return einsaetze;
        }

        try {
            List<EinsatzDTO> dtos = einsatzService.findBySorte(sorte.trim());
            for (EinsatzDTO dto : dtos) {
                EinsatzEintrag eintrag = new EinsatzEintrag(
                    dto.getEinsatzId() != null ? dto.getEinsatzId().intValue() : null,
                    (int) dto.getProdId(),
                    chargeService.findLosIdByProduktion((int) dto.getProdId()),
                    dto.getHerkunftId(),
                    null,
                    null
                );
                einsaetze.add(eintrag);
            }

            logger.logInfo("Lade " + einsaetze.size() + " Einsätze für Sorte " + sorte);

        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Einsätze für Sorte " + sorte, e);
        }

        return einsaetze;
    }

    /**
     * Prüft ob ein Einsatz für einen Charge existiert
     */
    public static boolean hatEinsaetze(String chargeId) {
        try {
            // An exception also yields false, so false can mean an error as well as no Einsatz.
            return einsatzService.hatEinsaetze(chargeId);

        } catch (Exception e) {
            logger.logError("Fehler beim Prüfen der Einsätze für Charge " + chargeId, e);
            return false;
        }
    }

    /**
     * Platzhalter für Herkunft-Zuweisung (deaktiviert)
     * Diese Methode erstellt keine automatischen Einsatzeinträge mehr
     */
    public static boolean weiseHerkunftAutomatischZu(int prodId) {
        logger.logInfo("Automatische Herkunft-Zuweisung für Produktion " + prodId + " deaktiviert - manuelle Zuweisung erforderlich");
        // Keine automatische Erstellung mehr
        return true;
    }

    /**
     * Privates Hilfsmittel zum Erstellen einer Herkunft für einen Kunden (nicht verwendet)
     */
    private static Integer erstelleHerkunftFuerKunde(int kndId) {
        logger.logWarning("erstelleHerkunftFuerKunde wird nicht verwendet und muss refactored werden");
        return null;
    }

    /**
     * Platzhalter für Herkunft-Zuweisung (deaktiviert)
     */
    public static int weiseHerkunftFuerAlleChargenZu() {
        logger.logInfo("Automatische Herkunft-Zuweisung für alle Chargen deaktiviert - manuelle Zuweisung erforderlich");
        // Keine automatische Erstellung mehr
        return 0;
    }

    /**
     * Platzhalter für Herkunft-Zuweisung (deaktiviert)
     */
    public static int weiseHerkunftFuerAlleProduktionenZu() {
        logger.logInfo("Automatische Herkunft-Zuweisung für alle Produktionen deaktiviert - manuelle Zuweisung erforderlich");
        // Keine automatische Erstellung mehr
        return 0;
    }

    // Ermittelt die Prod_ID direkt aus dem Eintrag oder über das zugehörige Los
    private static long resolveProdId(EinsatzEintrag eintrag) throws Exception {
        // A positive prodId is used directly; null, zero or a negative value falls through to the
        // Charge lookup.
        if (eintrag.getProdId() != null && eintrag.getProdId() > 0) {
            return eintrag.getProdId();
        }

        // Example: prodId null and chargeId " X1 " leads to findById("X1"), and the production id
        // of that Los is returned.
        if (eintrag.getChargeId() != null && !eintrag.getChargeId().isBlank()) {
            LosDTO los = chargeService.findById(eintrag.getChargeId().trim());
            if (los != null) {
                return los.getProdId();
            }
        }

        // Reached when there is neither a positive prodId nor a Charge that can be found;
        // speichereEinsatz catches this and returns false.
        throw new IllegalArgumentException("Einsatz ohne Prod_ID/Los_ID");
    }
}
