package service;

import core.AccessControl;
import core.DBManager;
import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.AuftragspositionDTO;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import repo.AuftragRepo;
import repo.AuftragspositionRepo;

import util.AuditLogUtil;
import util.LogManager;

/**
 * Service für Auftragspositionen
 * 
 * Architektur-Muster:
 * - Treat Like Package (TLP) für Verarbeitungsablauf
 * - Nutzt DBManager.inTransaction() für Transaktionsverwaltung
 * 
 * Geschäftslogik:
 * - Auftragspositionen referenzieren Auftrag_ID und Gebinde_ID (Fremdschlüssel)
 */
public class AuftragspositionService
{
    /**
     * One logger instance is shared by all instances of this service.
     */
    private static final LogManager logger = LogManager.getInstance();
    
    // Repositories
    private final AuftragspositionRepo positionRepo = new AuftragspositionRepo();
    /**
     * Each service instance creates its own repositories. Every method passes them the connection
     * from DBManager.inTransaction.
     */
    private final AuftragRepo auftragRepo = new AuftragRepo();
    
    // ========================================================================
    // LESE-FUNKTIONEN
    // ========================================================================
    
    /**
     * Lädt eine Auftragsposition anhand ihrer ID
     * 
     * TLP: Transaktionsverwaltung + Fehlerbehandlung
     * 
     * @param auftragspositionId ID der Auftragsposition
     * @return AuftragspositionDTO oder null wenn nicht gefunden
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public AuftragspositionDTO findById(long auftragspositionId) throws SQLException
    {
        // Even single reads go through inTransaction, so they get a connection and the same error
        // handling as writes. The repo result is returned unchanged, including null.
        return DBManager.inTransaction(conn -> {
            return positionRepo.findById(conn, auftragspositionId);
        });
    }
    
    /**
     * Lädt alle Positionen eines Auftrags
     * 
     * TLP: Transaktionsverwaltung + Fehlerbehandlung
     * 
     * @param auftragId ID des Auftrags
     * @return Liste von Auftragspositionen
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<AuftragspositionDTO> findByAuftrag(long auftragId) throws SQLException
    {
        return DBManager.inTransaction(conn -> {
           return positionRepo.findByAuftrag(conn, auftragId);
        });
    }
    
    // ========================================================================
    // SCHREIB-FUNKTIONEN
    // ========================================================================
    
    /**
     * Erstellt eine neue Auftragsposition
     * 
     * TLP: Transaktionsverwaltung + Validierung + Speicherung + Logging
     * 
     * Geschäftsregeln:
     * - AuftragspositionDTO darf nicht null sein
     * - Auftrag-ID und Gebinde-ID sind erforderlich, der Auftrag muss existieren
     * - Status wird auf "Aktiv" gesetzt wenn nicht angegeben
     * - AnzGebindeTyp wird auf "Stueck" gesetzt wenn nicht angegeben
     * 
     * @param dto Positionsdaten
     * @return ID der erstellten Auftragsposition
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public long erstellePosition(AuftragspositionDTO dto) throws SQLException
    {
        // The write permission check comes before any input validation, so a caller without rights
        // fails the same way whatever the input.
        AccessControl.requireWriteAccess();
        
        // Validierung: DTO darf nicht null sein
        if (dto == null)
        {
            throw new IllegalArgumentException("Auftragsposition darf nicht null sein");
        }
        
        // Validierung: Auftrag_ID ist erforderlich (Fremdschlüssel)
        if (dto.getAuftragId() <= 0)
        {
            // Zero and negative ids count as missing.
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }
        
        // Validierung: Gebinde_ID ist erforderlich (Fremdschlüssel)
        if (dto.getGebindeId() <= 0)
        {
            throw new IllegalArgumentException("Gebinde-ID ist erforderlich");
        }
        
        // Validierung: Auftrag muss existieren
        AuftragDTO auftrag = DBManager.inTransaction(conn -> auftragRepo.findById(conn, dto.getAuftragId()));
        if (auftrag == null)
        {
            throw new IllegalArgumentException("Auftrag mit ID " + dto.getAuftragId() + " existiert nicht");
        }
        
        // Geschäftsregel: Status auf "Aktiv" setzen wenn nicht angegeben
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty())
        {
            // Defaults are written into the caller's DTO, so the caller sees "Aktiv" and "Stueck"
            // on its own object afterwards. Whitespace-only values count as unset.
            dto.setStatus("Aktiv");
        }
        
        // Geschäftsregel: AnzGebindeTyp auf "Stueck" wenn nicht angegeben
        if (dto.getAnzGebindeTyp() == null || dto.getAnzGebindeTyp().trim().isEmpty())
        {
            dto.setAnzGebindeTyp("Stueck");
        }
        
        // Transaktionsverwaltung + Speicherung + Logging
        return DBManager.inTransaction(conn -> {
            // Speichere Auftragsposition in der Datenbank
            long neueId = positionRepo.insert(conn, dto);
            
            // Audit-Log: INSERT-Operation
            Map<String, String> fields = new LinkedHashMap<>();
            // LinkedHashMap keeps insertion order, so the audit fields appear in exactly this
            // order.
            fields.put("Auftrag_ID", String.valueOf(dto.getAuftragId()));
            fields.put("Gebinde_ID", String.valueOf(dto.getGebindeId()));
            // Nullable fields go through auditValue. Ids, type and status are written as is,
            // because type and status are non-blank by this point.
            fields.put("Anz_Gebinde", AuditLogUtil.auditValue(dto.getAnzGebinde()));
            fields.put("Anz_Gebinde_Typ", dto.getAnzGebindeTyp());
            fields.put("Verpackungseinheit_ID", AuditLogUtil.auditValue(dto.getVerpackungseinheitId()));
            fields.put("Anz_Verpackungseinheit", AuditLogUtil.auditValue(dto.getAnzVerpackungseinheit()));
            fields.put("Bemerkung", AuditLogUtil.auditValue(dto.getBemerkung()));
            fields.put("Status", dto.getStatus());
            // The audit entry is written inside the insert callback, after the insert, so it
            // carries the generated id.
            AuditLogUtil.logInsertWithFields("Tabelle_Auftragsposition", String.valueOf(neueId), fields);
            
            // Logging
            logger.logInfo("Auftragsposition erstellt mit ID: " + neueId);
            
            return neueId;
        });
    }
    
    /**
     * Aktualisiert eine bestehende Auftragsposition
     * 
     * TLP: Transaktionsverwaltung + Validierung + Aktualisierung + Logging
     * 
     * Geschäftsregeln:
     * - Auftragsposition muss existieren
     * 
     * @param dto Zu aktualisierende Auftragsposition
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public void aktualisierePosition(AuftragspositionDTO dto) throws SQLException
    {
        AccessControl.requireWriteAccess();
        
        // Validierung: DTO darf nicht null sein
        if (dto == null)
        {
            throw new IllegalArgumentException("Auftragsposition darf nicht null sein");
        }
        
        // Validierung: Auftragsposition_ID ist erforderlich
        if (dto.getAuftragspositionId() <= 0)
        {
            // A zero or negative id means the DTO has no stored row to update.
            throw new IllegalArgumentException("Auftragsposition-ID ist erforderlich für Update");
        }
        
        // Validierung: Auftragsposition muss existieren
        AuftragspositionDTO existierende = findById(dto.getAuftragspositionId());
        if (existierende == null)
        {
            throw new IllegalArgumentException("Auftragsposition mit ID " + dto.getAuftragspositionId() + " existiert nicht");
        }
        
        // Transaktionsverwaltung + Aktualisierung + Logging
        DBManager.inTransactionVoid(conn -> {
            // Aktualisiere Auftragsposition in der Datenbank
            positionRepo.update(conn, dto);
            
            // Audit-Log: UPDATE-Operation
            AuditLogUtil.logUpdate("Tabelle_Auftragsposition", String.valueOf(dto.getAuftragspositionId()), "Record", null, "aktualisiert");
            
            // Logging
            logger.logInfo("Auftragsposition aktualisiert: ID " + dto.getAuftragspositionId());
        });
    }
    
    /**
     * Löscht eine Auftragsposition (im Audit-Log als Statuswechsel 'Aktiv' → 'Inaktiv' protokolliert)
     * 
     * TLP: Transaktionsverwaltung + Löschung + Logging
     * 
     * @param auftragspositionId ID der zu löschenden Auftragsposition
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public void loeschePosition(long auftragspositionId) throws SQLException
    {
        // No existence check is made. The id goes straight to the repo delete, and the audit entry
        // is written for it.
        AccessControl.requireWriteAccess();
        
        // Transaktionsverwaltung + Löschung + Logging
        DBManager.inTransactionVoid(conn -> {
            // Führe Löschung durch
            positionRepo.delete(conn, auftragspositionId);
            
            // Audit-Log: Statuswechsel
            AuditLogUtil.logUpdate("Tabelle_Auftragsposition", String.valueOf(auftragspositionId), "Status", "Aktiv", "Inaktiv");
            
            // Logging
            logger.logInfo("Auftragsposition gelöscht: ID " + auftragspositionId);
        });
    }
    
    // ========================================================================
    // UNTERSTÜTZENDE FUNKTIONEN
    // ========================================================================
    
    /**
     * Erstellt mehrere Auftragspositionen für einen Auftrag
     * @throws SQLException beim Datenbankfehler
     */
    public void erstellePositionen(long auftragId, List<AuftragspositionDTO> positionen) throws SQLException {
        AccessControl.requireWriteAccess();
        // A null list and an empty list are both rejected before any transaction is opened.
        if (positionen == null || positionen.isEmpty()) {
            throw new IllegalArgumentException("Positionen-Liste darf nicht leer sein");
        }
        
        // The order lookup and all inserts share one callback and one connection. Any exception
        // leaves the loop and propagates out of inTransaction.
        DBManager.inTransactionVoid(conn -> {
        	// Validiere dass Auftrag existiert
            AuftragDTO auftrag = auftragRepo.findById(conn, auftragId);
            if (auftrag == null) {
                throw new IllegalArgumentException("Auftrag mit ID " + auftragId + " existiert nicht");
            }
            
            // Erstelle alle Positionen
            for (AuftragspositionDTO position : positionen) {
                // Setze Auftrag_ID explizit
                position.setAuftragId(auftragId);
                
                // Setze Default-Status wenn nicht gesetzt
                if (position.getStatus() == null || position.getStatus().trim().isEmpty()) {
                    position.setStatus("Aktiv");
                }
                
                // Setze AnzGebindeTyp Default wenn nicht gesetzt
                if (position.getAnzGebindeTyp() == null || position.getAnzGebindeTyp().trim().isEmpty()) {
                    position.setAnzGebindeTyp("Stueck");
                }
                
                // Auftrag_ID is overwritten with the argument, and defaults are applied in place
                // on the caller's DTOs. The generated ids are not collected.
                positionRepo.insert(conn, position);
            }
        
            // The logged count is the list size. It matches the number of inserts, because any
            // failed insert leaves by exception before this line.
            logger.logInfo(positionen.size() + " Auftragspositionen erstellt für Auftrag " + auftragId);
        });
    }
    
    /**
     * Speichert eine Auftragsposition (Insert oder Update je nach ID)
     * 
     * @param dto Die Position zum Speichern
     * @return Die ID der gespeicherten Position
     * @throws SQLException bei Datenbankfehler
     */
    public long speicherePosition(AuftragspositionDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        // A positive id selects update and anything else selects insert. On update the DTO's own
        // id is returned, on insert the new id. Write access is checked here and again in the
        // called method.
        if (dto.getAuftragspositionId() > 0) {
            // Update
            aktualisierePosition(dto);
            return dto.getAuftragspositionId();
        } else {
            // Insert
            return erstellePosition(dto);
        }
    }
    
    public List<AuftragspositionDTO> findByAuftragUndGebinde(long auftragId, int gebindeId) throws SQLException
    {
    	return DBManager.inTransaction(conn -> {
    		return positionRepo.findByAuftragUndGebinde(conn, auftragId, gebindeId);
    	});
    }
    
    /**
     * Convenience-Methode: Aktualisiert/Erstellt Gebinde für einen Auftrag nach Index
     * 
     * WORKFLOW:
     * 1. Lade die Position am gegebenen Index für diesen Auftrag
     * 2. Lösche diese Position
     * 3. Erstelle eine neue Position mit den übergebenen Parametern
     * 
     * @param auftragId ID des Auftrags
     * @param index 1-basierter Index der Position (erste Position = 1) bezogen auf die aktiven Positionen des Auftrags
     * @param gebindeBezeichnung Bezeichnung für Gebinde_ID-Lookup
     * @param anzGebinde Anzahl der Gebinde (String, wird geparst), kann Stückangabe, %-Angabe oder "Rest" sein
     * @param karton Kartongröße (Anz_Verpackungseinheit), kann null sein
     * @return true bei Erfolg
     * @throws SQLException bei Datenbankfehler
     */
    public boolean aktualisiereGebindeNachIndex(long auftragId, int index, String gebindeBezeichnung, 
                                                 String anzGebinde, String karton) throws SQLException
    {
        AccessControl.requireWriteAccess();
        
        // Gebinde_ID basierend auf Bezeichnung ermitteln
        ProductConfigurationManager configMgr = ProductConfigurationManager.getInstance();
        // Each entry is a map with the keys "bezeichnung", "id" and "verpackungseinheitId". The
        // values are cast to String and Integer.
        List<Map<String, Object>> alleGebinde = configMgr.getAlleGebindeMitID();
        
        Integer gebindeId = null;
        Integer verpackungseinheitId = null; // Lade aus der Gebinde-Konfiguration
        
        for (Map<String, Object> gebindeItem : alleGebinde)
        {
            String bezeichnung = (String) gebindeItem.get("bezeichnung");
            // The match is exact and case-sensitive, and the first match wins. A null label never
            // matches, so it only removes the position at the index below.
            if (gebindeBezeichnung != null && gebindeBezeichnung.equals(bezeichnung))
            {
                gebindeId = (Integer) gebindeItem.get("id");
                // Verpackungseinheit aus Gebinde-Config (nicht aus Position extrahieren!)
                Object veIdObj = gebindeItem.get("verpackungseinheitId");
                if (veIdObj != null)
                {
                    // The value stays null when the config entry has no packaging unit.
                    verpackungseinheitId = (Integer) veIdObj;
                }
                break;
            }
        }
        
        if (gebindeId == null && gebindeBezeichnung != null && !gebindeBezeichnung.trim().isEmpty() &&
            !"Bitte auswählen...".equals(gebindeBezeichnung))
        {
            // This throws before any database work, so an unknown label leaves the order's
            // positions untouched.
            throw new IllegalArgumentException("Gebinde_ID für '" + gebindeBezeichnung + "' nicht gefunden");
        }
        
        // Prüfe Anzahl-Typ VOR dem Parsen (kann "35%" oder "Rest" oder normale Zahl sein)
        String anzGebindeClean = anzGebinde != null ? anzGebinde.trim() : "";
        // Examples: " 35% " becomes type Prozent with 35. "Rest" becomes type Rest with no number.
        // "12" becomes Stueck with 12. Empty or null becomes Stueck with no number. "rest" in
        // lower case is not recognised and fails parsing.
        String anzGebindeTyp = "Stueck"; // Default: Stückangabe
        
        if (anzGebindeClean.endsWith("%"))
        {
            // Prozentangabe - % entfernen und Typ auf Prozent setzen
            anzGebindeTyp = "Prozent";
            // Trimming after the '%' is removed turns "35 %" into "35". A lone "%" leaves an empty
            // string, which gives type Prozent with a null count.
            anzGebindeClean = anzGebindeClean.substring(0, anzGebindeClean.length() - 1).trim();
        }
        else if ("Rest".equals(anzGebindeClean))
        {
            // "Rest"-Angabe
            anzGebindeTyp = "Rest";
            anzGebindeClean = "Rest"; // Behalten
        }
        
        // Parse anzGebinde als Integer (oder null wenn leer/Rest)
        Integer anzGebindeInt = null;
        if (!anzGebindeClean.isEmpty() && !"Rest".equals(anzGebindeClean))
        {
            try
            {
                anzGebindeInt = Integer.parseInt(anzGebindeClean);
            }
            catch (NumberFormatException e)
            {
                // The parse error is rethrown as IllegalArgumentException, so every input error
                // reaches the caller as the same exception type.
                throw new IllegalArgumentException("Ungültige AnzGebinde: " + anzGebindeClean);
            }
        }
        
        // Parse karton als Integer (oder null wenn leer)
        Integer kartonInt = null;
        if (karton != null && !karton.trim().isEmpty())
        {
            try
            {
                // A blank karton gives null, and " 12 " gives 12.
                kartonInt = Integer.parseInt(karton.trim());
            }
            catch (NumberFormatException e)
            {
                // The message shows the untrimmed input.
                throw new IllegalArgumentException("Ungültige KartGebinde: " + karton);
            }
        }
        
        // Variablen für Lambda finalisieren
        final Integer finalGebindeId = gebindeId;
        // The lambda can only capture effectively final variables. The locals above are
        // reassigned, so they are copied here.
        final String finalAnzGebindeTyp = anzGebindeTyp;
        final Integer finalAnzGebindeInt = anzGebindeInt;
        final Integer finalVerpackungseinheitId = verpackungseinheitId;
        final Integer finalKartonInt = kartonInt;
        final String finalGebindeBezeichnung = gebindeBezeichnung;
        
        // Loading, deleting and inserting share one callback, so the replacement uses a single
        // connection.
        return DBManager.inTransaction(conn -> {
            // 1. Lade alle Positionen für diesen Auftrag
            List<AuftragspositionDTO> positionen = positionRepo.findByAuftrag(conn, auftragId);
            
            // 2. Finde die Position am gegebenen Index (nur aktive Positionen)
            AuftragspositionDTO altePosition = null;
            // Only "Aktiv" rows are counted, in the order findByAuftrag returns them. With
            // statuses Aktiv, Inaktiv, Aktiv, an index of 2 picks the third row.
            int aktiverIndex = 0;
            for (AuftragspositionDTO pos : positionen)
            {
                if ("Aktiv".equals(pos.getStatus()))
                {
                    aktiverIndex++;
                    // An index of zero or less, or one above the active count, finds nothing. Then
                    // nothing is deleted and only the new position is inserted.
                    if (aktiverIndex == index)
                    {
                        altePosition = pos;
                        break;
                    }
                }
            }
            
            
            if (altePosition != null)
            {
                // 3. Lösche die alte Position
                positionRepo.delete(conn, altePosition.getAuftragspositionId());
            }
            
            // 4. Erstelle neue Position (außer bei leerer Bezeichnung)
            if (finalGebindeBezeichnung != null && !finalGebindeBezeichnung.trim().isEmpty() &&
                !"Bitte auswählen...".equals(finalGebindeBezeichnung))
            {
                AuftragspositionDTO neuePosition = new AuftragspositionDTO();
                neuePosition.setAuftragId(auftragId);
                neuePosition.setGebindeId(finalGebindeId);
                neuePosition.setAnzGebinde(finalAnzGebindeInt);
                neuePosition.setAnzGebindeTyp(finalAnzGebindeTyp);
                neuePosition.setVerpackungseinheitId(finalVerpackungseinheitId);
                neuePosition.setAnzVerpackungseinheit(finalKartonInt);
                // The replacement is a new row with a new id, not an update of the old one. Its
                // status is always "Aktiv", so it counts in later index lookups.
                neuePosition.setAnzVerpackungseinheitTyp("Stueck");
                neuePosition.setStatus("Aktiv");
                
                positionRepo.insert(conn, neuePosition);
            }
            
            // The method always returns true when it completes. Failures reach the caller only as
            // exceptions.
            return true;
        });
    }
}
