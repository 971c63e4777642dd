package service;

import core.AccessControl;
import core.DBManager;

import dto.EinsatzDTO;
import dto.LosDTO;

import java.sql.SQLException;
import java.util.List;

import repo.EinsatzRepo;

import util.LogManager;

/**
 * Service für Einsätze
 * 
 * Architektur-Muster:
 * - Treat Like Package (TLP) für Verarbeitungsablauf
 * - Nutzt DBManager.inTransaction() für Transaktionsverwaltung
 * 
 * Geschäftslogik:
 * - Einsätze referenzieren Prod_ID, Herkunft_ID (Fremdschlüssel)
 * - Prod_ID und Herkunft_ID müssen bei Insert angegeben werden
 */
public class EinsatzService
{
    private static final LogManager logger = LogManager.getInstance();
    
    // Repositories
    private final EinsatzRepo einsatzRepo = new EinsatzRepo();
    
    // Services für Geschäftslogik
    private final ProduktionService produktionService = new ProduktionService();
    /**
     * Validation goes through these services, so each check opens its own transaction.
     */
    private final LosService losService = new LosService();
    private final HerkunftService herkunftService = new HerkunftService();
    
    // ========================================================================
    // LESE-FUNKTIONEN
    // ========================================================================
    
    /**
     * Lädt einen Einsatz anhand seiner ID
     * 
     * TLP: Transaktionsverwaltung + Fehlerbehandlung
     * 
     * @param einsatzId ID des Einsatzes
     * @return EinsatzDTO oder null wenn nicht gefunden
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public EinsatzDTO findById(long einsatzId) throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            return einsatzRepo.findById(conn, einsatzId);
        });
    }
    
    /**
     * Lädt alle Einsätze für eine bestimmte Produktion
     * 
     * TLP: Transaktionsverwaltung + Fehlerbehandlung
     * 
     * @param prodId ID der Produktion
     * @return Liste von Einsätzen
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<EinsatzDTO> findByProduktion(long prodId) throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            return einsatzRepo.findByProduktion(conn, prodId);
        });
    }
    
    /**
     * Lädt alle Einsätze für eine bestimmte Herkunft
     * 
     * TLP: Transaktionsverwaltung + Fehlerbehandlung
     * 
     * @param herkunftId ID der Herkunft
     * @return Liste von Einsätzen
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<EinsatzDTO> findByHerkunft(int herkunftId) throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            return einsatzRepo.findByHerkunft(conn, herkunftId);
        });
    }
    
    /**
     * Lädt alle Einsätze für eine bestimmte Sorte
     * 
     * TLP: Transaktionsverwaltung + Fehlerbehandlung
     * 
     * @param sorte Sorte
     * @return Liste von Einsätzen
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<EinsatzDTO> findBySorte(String sorte) throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            return einsatzRepo.findBySorte(conn, sorte);
        });
    }
    
    /**
     * Lädt alle Los_IDs für einen Auftrag
     * 
     * TLP: Transaktionsverwaltung + Fehlerbehandlung
     * 
     * @param auftragId ID des Auftrags
     * @return Liste von Los_IDs
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<String> findLosIdsByAuftrag(int auftragId) throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            return einsatzRepo.findLosIdsByAuftrag(conn, auftragId);
        });
    }
    
    // ========================================================================
    // SCHREIB-FUNKTIONEN
    // ========================================================================
    
    /**
     * Erstellt einen neuen Einsatz
     * 
     * TLP: Transaktionsverwaltung + Validierung + Speicherung + Logging
     * 
     * Geschäftsregeln:
     * - EinsatzDTO darf nicht null sein
     * - Produktion_ID muss gültig sein (Fremdschlüssel) - Pflichtfeld
     * - Produktion muss mindestens ein Warenlos haben
     * - Herkunft_ID muss gültig sein (Fremdschlüssel)
     * 
     * @param dto Einsatzdaten
     * @return ID des erstellten Einsatzes
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public long erstelleEinsatz(EinsatzDTO dto) throws SQLException
    {
        // Write access is checked before the DTO is looked at.
        AccessControl.requireWriteAccess();
        
        // Validierung: DTO darf nicht null sein
        if (dto == null)
        {
            throw new IllegalArgumentException("Einsatz darf nicht null sein");
        }
        
        // Validierung: Prod_ID ist erforderlich
        if (dto.getProdId() <= 0)
        {
            // Zero and negative ids count as missing.
            throw new IllegalArgumentException("Prod_ID ist erforderlich");
        }
        
        // Validierung: Herkunft_ID ist erforderlich (Fremdschlüssel)
        if (dto.getHerkunftId() == null || dto.getHerkunftId() <= 0)
        {
            // Herkunft_ID is boxed. The null test comes first because the comparison with zero
            // would unbox it.
            throw new IllegalArgumentException("Herkunft-ID ist erforderlich");
        }
        
        // Validierung: Produktion muss existieren
        if (produktionService.findById(dto.getProdId()) == null)
        {
            // The checks run in the order Produktion, Los, Herkunft, each in its own transaction
            // before the insert. A missing Produktion is reported before a missing Los.
            throw new IllegalArgumentException("Produktion mit ID " + dto.getProdId() + " existiert nicht");
        }
        
        // Geschäftsregel: Produktion muss mindestens eine Charge (Los) haben
        List<LosDTO> chargen = losService.findByProduktion(dto.getProdId());
        // A Produktion without any Los is rejected even when it exists.
        if (chargen.isEmpty())
        {
            throw new IllegalArgumentException("Kein Warenlos für Produktion " + dto.getProdId());
        }
        
        // Validierung: Herkunft muss existieren
        if (herkunftService.findById(dto.getHerkunftId().intValue()) == null)
        {
            // The boxed id is narrowed with intValue for the Herkunft lookup.
            throw new IllegalArgumentException("Herkunft mit ID " + dto.getHerkunftId() + " existiert nicht");
        }
        
        // Transaktionsverwaltung + Speicherung + Logging
        return DBManager.inTransaction(conn -> {
            // Speichere Einsatz in der Datenbank
            long neueId = einsatzRepo.insert(conn, dto);
            
            // Logging
            logger.logInfo("Einsatz erstellt mit ID: " + neueId);
            
            return neueId;
        });
    }
    
    /**
     * Löscht alle Einsätze für eine Produktion
     * 
     * TLP: Transaktionsverwaltung + Löschung + Logging
     * 
     * @param prodId ID der Produktion
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public void loescheEinsaetzeByProduktion(long prodId) throws SQLException
    {
        // No existence check is made. Every Einsatz of the Produktion is handed to the repo
        // delete.
        AccessControl.requireWriteAccess();
        
        // Transaktionsverwaltung + Löschung + Logging
        DBManager.inTransactionVoid(conn -> {
            // Lösche alle Einsätze für die Produktion
            einsatzRepo.deleteByProduktion(conn, prodId);
            
            // Logging
            logger.logInfo("Einsätze für Produktion " + prodId + " gelöscht");
        });
    }
    
    /**
     * Prüft ob ein Einsatz bereits existiert (für Duplikat-Prävention)
     * 
     * TLP: Transaktionsverwaltung + Prüfung
     * 
     * @param prodId ID der Produktion
     * @param herkunftId ID der Herkunft
     * @return true wenn Einsatz existiert, false sonst
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public boolean existiertEinsatz(long prodId, int herkunftId) throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            // Only the pair of Produktion and Herkunft is compared.
            return einsatzRepo.existiertEinsatz(conn, prodId, herkunftId);
        });
    }
    
    /**
     * Alias für findLosIdsByAuftrag
     * 
     * @param auftragId ID des Auftrags
     * @return Liste von Charge_IDs
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<String> findChargeIdsByAuftrag(int auftragId) throws SQLException
    {
        // Delegates unchanged, so both names return the same list.
        return findLosIdsByAuftrag(auftragId);
    }
    
    /**
     * Findet alle Einsätze für eine bestimmte Charge (via Los → Produktion)
     * 
     * @param losId Charge_ID
     * @return Liste von Einsätzen
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<EinsatzDTO> findByCharge(String losId) throws SQLException {
        // Finde das Los über die Service-Methode
        if (losId == null || losId.isBlank()) {
            // Null or blank ids return an immutable empty list without any database access.
            return java.util.List.of();
        }
        // The id is trimmed before the lookup, so surrounding blanks do not prevent a match.
        LosDTO los = losService.findById(losId.trim());
        // The result covers every Einsatz of the Los's Produktion, not only those linked to this
        // one Los.
        if (los == null) {
            // Kein Los gefunden -> leere Liste statt Exception!
            return java.util.List.of();
        }
        // Nutze die existierende Methode findByProduktion
        return this.findByProduktion(los.getProdId());
    }
    
    /**
     * Löscht alle Einsätze für eine bestimmte Charge (via Los → Produktion)
     * 
     * @param losId Charge_ID
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public void loescheEinsaetzeByCharge(String losId) throws SQLException {
        // Finde das Los über die Service-Methode
        if (losId == null || losId.isBlank()) {
            // A blank id is a no-op, and no access check happens on this path.
            return;
        }
        // The lookup runs before any write access check. The check happens inside
        // loescheEinsaetzeByProduktion.
        LosDTO los = losService.findById(losId.trim());
        // Removes every Einsatz of the whole Produktion the Los belongs to.
        if (los == null) {
            // Los existiert noch nicht -> nichts zu löschen -> OK!
            return;
        }
        // Nutze die bestehende Methode mit prodId
        this.loescheEinsaetzeByProduktion(los.getProdId());
    }
    
    /**
     * Prüft ob für eine bestimmte Produktion Einsätze existieren
     * 
     * @param prodId ID der Produktion
     * @return true wenn Einsätze existieren
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public boolean hatEinsaetze(long prodId) throws SQLException {
        // Loads the full list only to test whether it is empty.
        return !this.findByProduktion(prodId).isEmpty();
    }
    
    /**
     * Prüft ob für eine bestimmte Charge Einsätze existieren (via Los → Produktion)
     * 
     * @param losId Charge_ID
     * @return true wenn Einsätze existieren
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public boolean hatEinsaetze(String losId) throws SQLException {
        // A blank or unknown Los id yields false.
        return !this.findByCharge(losId).isEmpty();
    }
}
