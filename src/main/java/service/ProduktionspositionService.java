package service;

import core.AccessControl;
import core.DBManager;
import core.ProductConfigurationManager;
import core.TraceabilityConfig;
import core.traceability.LosManager;

import dto.ProduktionDTO;
import dto.ProduktionspositionDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import repo.LosRepo;
import repo.ProduktionRepo;
import repo.ProduktionspositionRepo;

import util.LogManager;

/**
 * ProduktionspositionService - Verwaltet Produktionspositionen.
 * Business-Logik-Schicht für Positionen, die zu einer Produktion gehören.
 * 
 * Geschäftslogik:
 * - Positionen verknüpfen Produktion mit konkreten Gebinden und Mengen
 * - Verpackungseinheit ergibt sich automatisch über das Gebinde
 * - Validierung von Positionen vor und Nachbearbeitung nach CRUD-Operationen
 * 
 * Verantwortlichkeiten:
 * - Koordiniert Produktionsposition-Operationen mit Repository
 * - Validiert Position-Daten
 * - Verwaltet Positionen innerhalb von Transaktionen
 */
public class ProduktionspositionService {
    
    private static final LogManager logger = LogManager.getInstance();
    private final ProduktionspositionRepo positionRepo = new ProduktionspositionRepo();
    private final ProduktionRepo produktionRepo = new ProduktionRepo();
    private final LosRepo chargeRepo = new LosRepo();

    /**
     * Findet eine Produktionsposition anhand ihrer ID.
     *
     * @param produktionspositionId Die Produktionsposition-ID
     * @return ProduktionspositionDTO oder null wenn nicht gefunden
     * @throws SQLException bei Datenbankfehlern
     */
    public ProduktionspositionDTO findById(long produktionspositionId) throws SQLException {
        return DBManager.inTransaction(conn -> positionRepo.findById(conn, produktionspositionId));
    }

    /**
     * Findet alle Positionen einer Produktion.
     *
     * @param prodId Die Produktions-ID
     * @return Liste von ProduktionspositionDTO
     * @throws SQLException bei Datenbankfehlern
     */
    public List<ProduktionspositionDTO> findByProduktion(long prodId) throws SQLException {
        return DBManager.inTransaction(conn -> positionRepo.findByProduktion(conn, prodId));
    }

    /**
     * Findet alle Positionen für mehrere Produktionen (für Batch-Laden).
     *
     * @param prodIds Liste von Produktions-IDs
     * @return Map von prodId -> Liste von ProduktionspositionDTO
     * @throws SQLException bei Datenbankfehlern
     */
    public java.util.Map<Long, List<ProduktionspositionDTO>> findByProduktionen(List<Long> prodIds) throws SQLException {
        if (prodIds == null || prodIds.isEmpty()) {
            return new java.util.HashMap<>();
        }
        return DBManager.inTransaction(conn -> positionRepo.findByProduktionIds(conn, prodIds));
    }

    /**
     * Erstellt eine neue Produktionsposition.
     *
     * @param dto Die zu erstellende Produktionsposition
     * @return Die ID der neuen Produktionsposition
     * @throws SQLException bei Datenbankfehlern
     */
    public long erstellePosition(ProduktionspositionDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        if (dto == null) {
            throw new IllegalArgumentException("Produktionsposition darf nicht null sein");
        }
        if (dto.getProdId() <= 0) {
            throw new IllegalArgumentException("Produktions-ID ist erforderlich");
        }
        if (dto.getGebindeId() <= 0) {
            throw new IllegalArgumentException("Gebinde-ID ist erforderlich");
        }
        
        // Validiere dass Produktion existiert
        ProduktionDTO produktion = DBManager.inTransaction(conn -> produktionRepo.findById(conn, dto.getProdId()));
        if (produktion == null) {
            throw new IllegalArgumentException("Produktion mit ID " + dto.getProdId() + " existiert nicht");
        }
        
        // Setze Standardwerte
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty()) {
            dto.setStatus("Aktiv");
        }
        if (dto.getMengeTyp() == null || dto.getMengeTyp().trim().isEmpty()) {
            dto.setMengeTyp("Stueck");
        }
        
        return DBManager.inTransaction(conn -> {
            long neueId = positionRepo.insert(conn, dto);
            logger.logInfo("Produktionsposition erstellt mit ID: " + neueId);
            // The quantity calculation runs after the insert on the same connection. It swallows
            // its own errors, so it cannot stop the insert.
            triggerAutoMengeWennAktiviert(conn, dto.getProdId());
            return neueId;
        });
    }

    /**
     * Aktualisiert eine bestehende Produktionsposition.
     *
     * @param dto Die zu aktualisierende Produktionsposition
     * @throws SQLException bei Datenbankfehlern
     */
    public void aktualisierePosition(ProduktionspositionDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        if (dto == null) {
            throw new IllegalArgumentException("Produktionsposition darf nicht null sein");
        }
        if (dto.getProduktionspositionId() <= 0) {
            throw new IllegalArgumentException("Produktionsposition-ID ist erforderlich für Update");
        }
        
        // Validiere dass Position existiert
        ProduktionspositionDTO existierende = findById(dto.getProduktionspositionId());
        if (existierende == null) {
            throw new IllegalArgumentException("Produktionsposition mit ID " + dto.getProduktionspositionId() + " existiert nicht");
        }
        
        DBManager.inTransactionVoid(conn -> {
            positionRepo.update(conn, dto);
            logger.logInfo("Produktionsposition aktualisiert: ID " + dto.getProduktionspositionId());
            // The trigger uses the prodId from the passed DTO, not the one stored with the
            // existing position.
            triggerAutoMengeWennAktiviert(conn, dto.getProdId());
        });
    }

    /**
     * Löscht eine Produktionsposition.
     *
     * @param produktionspositionId Die ID der zu löschenden Position
     * @throws SQLException bei Datenbankfehlern
     */
    public void loeschePosition(long produktionspositionId) throws SQLException {
        AccessControl.requireWriteAccess();
        // Unlike create, update and bulk create, deleting does not trigger the automatic quantity
        // calculation.
        DBManager.inTransactionVoid(conn -> {
            positionRepo.delete(conn, produktionspositionId);
            logger.logInfo("Produktionsposition gelöscht: ID " + produktionspositionId);
        });
    }

    /**
     * Erstellt mehrere Produktionspositionen für eine Produktion in einer Transaktion.
     *
     * @param prodId Die Produktions-ID
     * @param positionen Liste der zu erstellenden Positionen
     * @throws SQLException bei Datenbankfehlern
     */
    public void erstellePositionen(long prodId, List<ProduktionspositionDTO> positionen) throws SQLException {
        AccessControl.requireWriteAccess();
        if (positionen == null || positionen.isEmpty()) {
            // Here an empty list is an error, while the read methods treat it as an empty result.
            throw new IllegalArgumentException("Positionen-Liste darf nicht leer sein");
        }
        
        DBManager.inTransactionVoid(conn -> {
            // The check runs inside the insert transaction. An unknown production throws before
            // any position is inserted.
            ProduktionDTO produktion = produktionRepo.findById(conn, prodId);
            if (produktion == null) {
                throw new IllegalArgumentException("Produktion mit ID " + prodId + " existiert nicht");
            }
            
            for (ProduktionspositionDTO dto : positionen) {
                // Each DTO's prodId is overwritten with the parameter, whatever it held before.
                dto.setProdId(prodId);
                if (dto.getStatus() == null || dto.getStatus().trim().isEmpty()) {
                    dto.setStatus("Aktiv");
                }
                if (dto.getMengeTyp() == null || dto.getMengeTyp().trim().isEmpty()) {
                    dto.setMengeTyp("Stueck");
                }
                positionRepo.insert(conn, dto);
            }
            
            logger.logInfo(positionen.size() + " Produktionspositionen erstellt für Produktion " + prodId);
            // The trigger runs once after all inserts, not once per position.
            triggerAutoMengeWennAktiviert(conn, prodId);
        });
    }

    /**
     * Speichert oder aktualisiert eine Produktionsposition.
     * Prüft, ob die Position bereits existiert (hat ID > 0), dann Update, sonst Insert.
     *
     * @param dto Die zu speichernde Produktionsposition
     * @return Die ID der gespeicherten Produktionsposition
     * @throws SQLException bei Datenbankfehlern
     */
    public long speicherePosition(ProduktionspositionDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        // An ID > 0 means update. Zero or negative means insert. Each branch checks write access
        // again.
        if (dto.getProduktionspositionId() > 0) {
            // Position existiert bereits → Update
            aktualisierePosition(dto);
            return dto.getProduktionspositionId();
        } else {
            // Neue Position → Insert
            return erstellePosition(dto);
        }
    }

    /**
     * Lädt alle aktiven Positionen einer Produktion mit Gebinde-Namen (für UI).
     * Konvertiert ProduktionspositionDTO zu Map mit menge, gebindeName, karton.
     *
     * @param prodId Die Produktions-ID
     * @return Liste von Maps mit menge, gebindeName, karton
     * @throws SQLException bei Datenbankfehlern
     */
    public List<java.util.Map<String, Object>> ladePositionenMitGebindeNamen(long prodId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            List<java.util.Map<String, Object>> positions = new java.util.ArrayList<>();
            
            // Lade alle Gebinde-Mapping
            List<java.util.Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            java.util.Map<Integer, String> gebindeIdToName = new java.util.HashMap<>();
            java.util.Map<Integer, Integer> gebindeIdToVeId = new java.util.HashMap<>();
            for (java.util.Map<String, Object> gebindeItem : alleGebinde) {
                // Entries without an id or name are skipped. The VE ID is optional and may be
                // absent from the second map.
                Integer id = (Integer) gebindeItem.get("id");
                String bezeichnung = (String) gebindeItem.get("bezeichnung");
                Integer veId = (Integer) gebindeItem.get("verpackungseinheitId");
                if (id != null && bezeichnung != null) {
                    gebindeIdToName.put(id, bezeichnung);
                    if (veId != null) {
                        gebindeIdToVeId.put(id, veId);
                    }
                }
            }
            
            // Lade Positionen der Produktion
            List<ProduktionspositionDTO> positionen = positionRepo.findByProduktion(conn, prodId);
            
            // Konvertiere zu UI-Format
            for (ProduktionspositionDTO pos : positionen) {
                // The comparison is exact and case-sensitive, so only "Aktiv" positions are shown.
                if (!"Aktiv".equals(pos.getStatus())) {
                    continue;
                }
                
                String gebindeName = gebindeIdToName.get(pos.getGebindeId());
                // A position whose Gebinde is missing from the configuration is left out of the UI
                // list. It stays in the database.
                if (gebindeName == null) {
                    logger.logWarning("ProduktionspositionService: Gebinde_ID " + pos.getGebindeId() + " nicht gefunden");
                    continue;
                }
                
                java.util.Map<String, Object> position = new java.util.HashMap<>();
                position.put("gebindeId", pos.getGebindeId());
                position.put("gebindeName", gebindeName);
                position.put("menge", pos.getMenge());
                position.put("karton", pos.getAnzVerpackungseinheit());
                
                // Verpackungseinheit-ID des Gebindes
                Integer veId = gebindeIdToVeId.get(pos.getGebindeId());
                // This may be null when the Gebinde has no Verpackungseinheit.
                position.put("verpackungseinheitId", veId);
                positions.add(position);
            }
            
            return positions;
        });
    }

    /**
     * Speichert Positionen aus UI-Format (List<Map<String, Object>>).
     * Löst danach die automatische Mengenberechnung aus (falls aktiviert).
     *
     * @param prodId Die Produktions-ID
     * @param positions Liste von Maps mit gebindeName, menge, karton
     * @throws SQLException bei Datenbankfehlern
     */
    public void speicherePositionenMitGebindeNamen(long prodId, List<java.util.Map<String, Object>> positions) throws SQLException {
        AccessControl.requireWriteAccess();
        speicherePositionenMitGebindeNamen(prodId, positions, true);
    }

    /**
     * Speichert Positionen aus UI-Format mit optionalem Auto-Mengen-Trigger.
     * Bei triggerAutoMenge=false wird der Mengen-Trigger nicht ausgeführt (für Zwischen-Speicherungen).
     *
     * @param prodId Die Produktions-ID
     * @param positions Liste von Maps mit gebindeName, menge, karton
     * @param triggerAutoMenge true = automatische Mengenberechnung nach Speichern
     * @throws SQLException bei Datenbankfehlern
     */
    public void speicherePositionenMitGebindeNamen(long prodId, List<java.util.Map<String, Object>> positions, boolean triggerAutoMenge) throws SQLException {
        AccessControl.requireWriteAccess();
        DBManager.inTransaction(conn -> {
            speicherePositionenMitGebindeNamen(conn, prodId, positions, triggerAutoMenge);
            return null; // inTransaction erwartet einen Rückgabewert
        });
    }

    /**
     * Speichert Positionen mit bestehender Connection.
     * Für Aufrufer, die bereits eine eigene Transaktion führen.
     *
     * @param conn Die Datenbankverbindung (Transaction)
     * @param prodId Die Produktions-ID
     * @param positions Liste von Maps mit gebindeName, menge, karton
     * @param triggerAutoMenge true = automatische Mengenberechnung nach Speichern
     * @throws SQLException bei Datenbankfehlern
     */
    public void speicherePositionenMitGebindeNamen(Connection conn, long prodId, List<java.util.Map<String, Object>> positions, boolean triggerAutoMenge) throws SQLException {
        AccessControl.requireWriteAccess();
        // Null is rejected, but an empty list is allowed. It deactivates every position and
        // inserts none.
        if (positions == null) {
            throw new IllegalArgumentException("Positionen-Liste darf nicht null sein");
        }
        
        // Validiere dass Produktion existiert
        ProduktionDTO produktion = produktionRepo.findById(conn, prodId);
        if (produktion == null) {
            throw new IllegalArgumentException("Produktion mit ID " + prodId + " existiert nicht");
        }
        
        // Deaktiviere alle bestehenden Positionen
        positionRepo.deactivateAllByProduktion(conn, prodId);
        
        // Erstelle Gebinde-Mapping
        List<java.util.Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
        java.util.Map<String, Integer> gebindeNameToId = new java.util.HashMap<>();
        java.util.Map<Integer, Integer> gebindeIdToVeId = new java.util.HashMap<>();
        for (java.util.Map<String, Object> gebindeItem : alleGebinde) {
            Integer id = (Integer) gebindeItem.get("id");
            String bezeichnung = (String) gebindeItem.get("bezeichnung");
            Integer veId = (Integer) gebindeItem.get("verpackungseinheitId");
            if (id != null && bezeichnung != null) {
                gebindeNameToId.put(bezeichnung, id);
                if (veId != null) {
                    gebindeIdToVeId.put(id, veId);
                }
            }
        }
        
        insertProduktionspositionenFromMaps(conn, prodId, positions, gebindeNameToId, gebindeIdToVeId);
        
        logger.logInfo("Produktionspositionen gespeichert für Produktion " + prodId);
        
        if (triggerAutoMenge) {
            triggerAutoMengeWennAktiviert(conn, prodId);
        }
    }

    /**
     * Fügt Produktionspositionen aus UI-Format (List<Map<String, Object>>) in die Datenbank ein.
     * Unterstützt sowohl normale Gebinde-Bezeichnungen als auch "Sonstiges: [Eigene Verpackungseinheit]".
     *
     * @param conn Die Datenbankverbindung (Transaction)
     * @param prodId Die Produktions-ID
     * @param positions Liste von Maps mit gebindeName, menge, karton
     * @param gebindeNameToId Mapping von Gebinde-Bezeichnung zu Gebinde_ID
     * @param gebindeIdToVeId Mapping von Gebinde_ID zu Verpackungseinheit_ID
     * @throws SQLException bei Datenbankfehlern
     */
    private void insertProduktionspositionenFromMaps(Connection conn, long prodId, 
                                                      List<java.util.Map<String, Object>> positions,
                                                      java.util.Map<String, Integer> gebindeNameToId,
                                                      java.util.Map<Integer, Integer> gebindeIdToVeId) throws SQLException {
        
        for (java.util.Map<String, Object> positionMap : positions) {
            String gebindeName = (String) positionMap.get("gebindeName");
            
            // Überspringe leere Namen und Platzhalter "Bitte Auswählen"
            if (gebindeName == null || gebindeName.trim().isEmpty() || "Bitte Auswählen".equals(gebindeName)) {
                continue;
            }
            
            Integer gebindeId = gebindeNameToId.get(gebindeName);
            
            // Behandle "Sonstiges: [Eigene Verpackungseinheit]" als temporäres Gebinde
            if (gebindeId == null && gebindeName.startsWith("Sonstiges: ")) {
                try {
                    // Suche Gebinde_ID basierend auf der Bezeichnung
                    String sql = "SELECT Gebinde_ID FROM Tabelle_Gebinde WHERE Bezeichnung = ?";
                    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        stmt.setString(1, gebindeName);
                        try (ResultSet rs = stmt.executeQuery()) {
                            if (rs.next()) {
                                gebindeId = rs.getInt("Gebinde_ID");
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.logWarning("ProduktionspositionService: Fehler beim Laden des temporären Gebindes '" + gebindeName + "': " + e.getMessage());
                }
                
                // Falls nicht gefunden, verwende "Sonstiges" als Fallback
                if (gebindeId == null) {
                    // This stays null if no plain "Sonstiges" Gebinde is configured, and the
                    // position is then skipped below.
                    gebindeId = gebindeNameToId.get("Sonstiges");
                }
            }
            
            if (gebindeId == null) {
                logger.logWarning("ProduktionspositionService: Gebinde_ID für '" + gebindeName + "' nicht gefunden");
                continue;
            }
            
            // Extrahiere Mengen und Kartons
            Object mengeObj = positionMap.get("menge");
            Object kartonObj = positionMap.get("karton");
            
            String mengeStr = mengeObj != null ? mengeObj.toString().trim() : "";
            String kartonStr = kartonObj != null ? kartonObj.toString().trim() : "";
            
            // Überspringe Positionen ohne Mengenangaben
            if (mengeStr.isEmpty() && kartonStr.isEmpty()) {
                continue;
            }
            
            // Erstelle ProduktionspositionDTO
            ProduktionspositionDTO dto = new ProduktionspositionDTO();
            dto.setProdId(prodId);
            dto.setGebindeId(gebindeId);
            dto.setStatus("Aktiv");
            dto.setMengeTyp("Stueck"); // Default
            
            // Menge (in Einheiten)
            if (!mengeStr.isEmpty()) {
                try {
                    // The trimmed string must be a plain integer. "12" works, but "12.5" or "1,5"
                    // skips the whole position, so nothing is saved partially.
                    dto.setMenge(Integer.parseInt(mengeStr));
                } catch (NumberFormatException e) {
                    logger.logWarning("ProduktionspositionService: Ungültige Menge '" + mengeStr + "', überspringe");
                    continue;
                }
            }
            
            // Karton → Verpackungseinheiten
            if (!kartonStr.isEmpty()) {
                try {
                    // If Karton is invalid, the position is skipped even when Menge was valid.
                    dto.setAnzVerpackungseinheit(Integer.parseInt(kartonStr));
                } catch (NumberFormatException e) {
                    logger.logWarning("ProduktionspositionService: Ungültige Karton-Menge '" + kartonStr + "', überspringe");
                    continue;
                }
            }
            
            // Verpackungseinheit-ID ermitteln
            Integer veId = gebindeIdToVeId.get(gebindeId);
            if (veId != null) {
                dto.setVerpackungseinheitId(veId);
            }
            
            positionRepo.insert(conn, dto);
        }
    }

    /**
     * Triggert automatische Mengenberechnung, wenn aktiviert.
     * Fehler werden nur protokolliert.
     *
     * @param conn Die Datenbankverbindung (Transaction)
     * @param prodId Die Produktions-ID
     */
    private void triggerAutoMengeWennAktiviert(Connection conn, long prodId) {
        // Prüfe Konfiguration
        String autoMengeEnabled = core.TraceabilityConfig.getTraceabilityValue("traceability.auto.menge.enabled", null);
        // A missing value counts as off. Boolean.parseBoolean enables the feature only for "true"
        // in any letter case.
        if (autoMengeEnabled == null || !Boolean.parseBoolean(autoMengeEnabled)) {
            return; // Feature deaktiviert
        }
        
        try {
            // Suche die Charge-ID für diese Produktion
            String chargeId = chargeRepo.findChargeIdByProduktion(conn, (int) prodId);
            if (chargeId == null || chargeId.trim().isEmpty()) {
                return; // keine Charge zugeordnet
            }
            
            // Lade Produktion um Auftrag_ID zu bekommen
            ProduktionDTO prod = produktionRepo.findById(conn, prodId);
            if (prod == null || prod.getAuftragId() <= 0) {
                return;
            }
            // The Auftrag ID is narrowed to int in the same way.
            int auftragNr = (int) prod.getAuftragId();
            
            // Trigger automatische Mengenberechnung
            core.traceability.LosManager.createAutomaticMengeEntry(auftragNr, chargeId);
        } catch (Exception e) {
            logger.logWarning("Fehler bei automatischer Mengenberechnung: " + e.getMessage());
        }
    }
}
