/*
 * Manages Verpackungseinheit master data by wrapping VerpackungseinheitRepo calls in
 * DBManager.inTransaction and inTransactionVoid. Create and update run the permission check, then
 * validate the DTO, and on create a blank status is defaulted to "Aktiv". The two map methods turn
 * DTO lists into key/value maps, one for all records and one for active records only.
 * aktualisiereStatus reads the full record, changes its status and hands it to
 * aktualisiereVerpackungseinheit, which then checks permission and existence again.
 */
package service;

import core.AccessControl;
import core.DBManager;

import dto.VerpackungseinheitDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import repo.ErpTransferJdbc;
import repo.VerpackungseinheitRepo;

import util.LogManager;

/**
 * Service-Klasse für Verpackungseinheit-Entitäten
 * Enthält die gesamte Geschäftslogik für Verpackungseinheiten
 */
public class VerpackungseinheitService {
    private static final LogManager logger = LogManager.getInstance();
    private final VerpackungseinheitRepo verpackungseinheitRepo;

    public VerpackungseinheitService() {
        this.verpackungseinheitRepo = new VerpackungseinheitRepo();
    }

    /**
     * Findet eine Verpackungseinheit nach ID
     */
    public VerpackungseinheitDTO findById(int verpackungseinheitId) throws SQLException {
        // May return null, which the update and status methods treat as "does not exist".
        return DBManager.inTransaction(conn -> verpackungseinheitRepo.findById(conn, verpackungseinheitId));
    }

    /**
     * Findet alle Verpackungseinheiten
     */
    public List<VerpackungseinheitDTO> findAll() throws SQLException {
        return DBManager.inTransaction(conn -> verpackungseinheitRepo.findAll(conn));
    }

    /**
     * Findet alle aktiven Verpackungseinheiten
     */
    public List<VerpackungseinheitDTO> findAktive() throws SQLException {
        return DBManager.inTransaction(conn -> verpackungseinheitRepo.findAktive(conn));
    }

    /**
     * Erstellt eine neue Verpackungseinheit
     */
    public int erstelleVerpackungseinheit(VerpackungseinheitDTO dto) throws SQLException {
        // The access check runs before the null check, so a missing permission is reported before
        // an invalid DTO.
        AccessControl.requireStammdatenverwaltung();
        if (dto == null) {
            throw new IllegalArgumentException("Verpackungseinheit darf nicht null sein");
        }
        
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty()) {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        
        // The default "Aktiv" is written into the caller's DTO, so the change is still visible to
        // the caller after the insert.
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty()) {
            dto.setStatus("Aktiv");
        }
        
        return DBManager.inTransaction(conn -> {
            int neueId = verpackungseinheitRepo.insert(conn, dto);
            logger.logInfo("Verpackungseinheit erstellt mit ID: " + neueId);
            return neueId;
        });
    }

    /**
     * Aktualisiert eine bestehende Verpackungseinheit
     */
    public void aktualisiereVerpackungseinheit(VerpackungseinheitDTO dto) throws SQLException {
        // Requires a positive ID and a non-blank name. The status is passed to update as it is,
        // even when null.
        AccessControl.requireStammdatenverwaltung();
        if (dto == null) {
            throw new IllegalArgumentException("Verpackungseinheit darf nicht null sein");
        }
        
        if (dto.getVerpackungseinheitId() <= 0) {
            throw new IllegalArgumentException("Verpackungseinheits-ID ist erforderlich f\u00fcr Update");
        }
        
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty()) {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        
        // Prüfe, ob Verpackungseinheit existiert
        VerpackungseinheitDTO existierende = findById(dto.getVerpackungseinheitId());
        if (existierende == null) {
            throw new IllegalArgumentException("Verpackungseinheit mit ID " + dto.getVerpackungseinheitId() + " existiert nicht");
        }
        
        DBManager.inTransactionVoid(conn -> {
            verpackungseinheitRepo.update(conn, dto);
            logger.logInfo("Verpackungseinheit aktualisiert: ID " + dto.getVerpackungseinheitId());
        });
    }
    
    /**
     * Holt alle Verpackungseinheiten als Map-Liste
     * @return Liste von Maps mit Verpackungseinheiten-Daten
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<Map<String, Object>> findAllAsMap() throws SQLException {
        List<VerpackungseinheitDTO> verpackungseinheiten = findAll();
        List<Map<String, Object>> result = new ArrayList<>();
        for (VerpackungseinheitDTO dto : verpackungseinheiten) {
            Map<String, Object> map = new HashMap<>();
            // Unlike the Verarbeitung maps, "status" here holds the raw status string rather than
            // a boolean.
            map.put("id", dto.getVerpackungseinheitId());
            map.put("bezeichnung", dto.getBezeichnung());
            map.put("einheit", dto.getEinheit());
            map.put("menge", dto.getMenge());
            map.put("sortierung", dto.getSortierung());
            map.put("status", dto.getStatus());
            map.put("iconPfad", dto.getIconPfad());
            ErpTransferJdbc.putMap(map, dto);
            result.add(map);
        }
        return result;
    }
    
    /**
     * Holt alle aktiven Verpackungseinheiten als Map-Liste
     * @return Liste von Maps mit Verpackungseinheiten-Daten
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<Map<String, Object>> findAktiveAsMap() throws SQLException {
        // Uses the same keys as findAllAsMap, but starts from findAktive, so only active records
        // appear.
        List<VerpackungseinheitDTO> verpackungseinheiten = findAktive();
        List<Map<String, Object>> result = new ArrayList<>();
        for (VerpackungseinheitDTO dto : verpackungseinheiten) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", dto.getVerpackungseinheitId());
            map.put("bezeichnung", dto.getBezeichnung());
            map.put("einheit", dto.getEinheit());
            map.put("menge", dto.getMenge());
            map.put("sortierung", dto.getSortierung());
            map.put("status", dto.getStatus());
            map.put("iconPfad", dto.getIconPfad());
            ErpTransferJdbc.putMap(map, dto);
            result.add(map);
        }
        return result;
    }
    
    /**
     * Aktualisiert nur den Status einer Verpackungseinheit
     * @param verpackungseinheitId Die ID der Verpackungseinheit
     * @param status Der neue Status
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public void aktualisiereStatus(int verpackungseinheitId, String status) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        // Only emptiness is checked after trimming, and the status is stored untrimmed, so "
        // Inaktiv " is saved with its spaces.
        if (status == null || status.trim().isEmpty()) {
            throw new IllegalArgumentException("Status ist erforderlich");
        }
        
        // Reading first keeps every other field of the record unchanged, since the full update
        // below rewrites the whole row.
        VerpackungseinheitDTO existierende = findById(verpackungseinheitId);
        if (existierende == null) {
            throw new IllegalArgumentException("Verpackungseinheit mit ID " + verpackungseinheitId + " existiert nicht");
        }
        
        existierende.setStatus(status);
        // This goes through the full update path, which repeats the permission check and looks up
        // the ID a second time.
        aktualisiereVerpackungseinheit(existierende);
    }
}
