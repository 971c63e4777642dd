/*
 * Manages raw-material master data by running each operation in a transaction from DBManager and
 * handing the connection to RohstoffRepo for the actual reads and writes. Creating, updating,
 * deleting and merging first require the master-data permission. Name and production-category
 * checks through KategorieService run before the transaction opens. Uniqueness and reference
 * checks run inside the same transaction as the write that depends on them. The three
 * production-assignment methods load the record, change only its category field and write the
 * whole record back with update.
 */
package service;

import core.AccessControl;
import core.DBManager;

import dto.RohstoffDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import repo.ErpTransferJdbc;
import repo.RohstoffRepo;

import util.LogManager;

public class RohstoffService {
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Neither collaborator is given a connection here; every repository call receives the one
     * opened by the surrounding DBManager transaction.
     */
    private final RohstoffRepo rohstoffRepo = new RohstoffRepo();
    private final KategorieService kategorieService = new KategorieService();
    

    
    public RohstoffDTO findById(int rohstoffId) throws SQLException {
        return DBManager.inTransaction(conn -> rohstoffRepo.findById(conn, rohstoffId));
    }
    
    public RohstoffDTO findByBezeichnung(String bezeichnung) throws SQLException {
        return DBManager.inTransaction(conn -> rohstoffRepo.findByBezeichnung(conn, bezeichnung));
    }
    
    public List<RohstoffDTO> findAll() throws SQLException {
        return DBManager.inTransaction(conn -> rohstoffRepo.findAll(conn));
    }
    
    public List<RohstoffDTO> findAktive() throws SQLException {
        return DBManager.inTransaction(conn -> rohstoffRepo.findAktive(conn));
    }
    
    /**
     * Order matters: permission, then null and name checks, then status default and trimming, then
     * category validation, and only then the transaction. The duplicate check therefore sees the
     * trimmed name, so " Apfel " is stored and checked as "Apfel".
     */
    public int erstelleRohstoff(RohstoffDTO dto) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        if (dto == null) {
            throw new IllegalArgumentException("Art darf nicht null sein");
        }
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty()) {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty()) {
            // Blank or missing status defaults to "Aktiv" and is written into the caller's DTO, so
            // the caller sees the default afterwards.
            dto.setStatus("Aktiv");
        }
        
        // Trim bezeichnung für Konsistenz
        String bez = dto.getBezeichnung().trim();
        dto.setBezeichnung(bez);
        // A null category is allowed and skips validation; only a set id must be an active
        // category according to KategorieService.
        if (dto.getProdIstRohstoffKategorieId() != null
                && !kategorieService.istAktiveFruchtKategorie(dto.getProdIstRohstoffKategorieId())) {
            throw new IllegalArgumentException(
                    "Rohstoff-Konto für die Produktion ist ungültig oder nicht aktiv (nur Konten 1xxx)");
        }
        
        // The duplicate check shares the transaction with the insert; if it throws, the exception
        // leaves the block before insert is reached and no id is returned.
        return DBManager.inTransaction(conn -> {
            // Eindeutigkeit prüfen
            if (rohstoffRepo.existiertRohstoff(conn, bez)) {
                throw new IllegalArgumentException("Eine Produktart mit der Bezeichnung \"" + bez + "\" existiert bereits.");
            }
            int neueId = rohstoffRepo.insert(conn, dto);
            logger.logInfo("Art erstellt mit ID: " + neueId);
            return neueId;
        });
    }
    
    /**
     * Unlike creation, an empty status is not defaulted here, and a missing or non-positive id is
     * rejected before any database access.
     */
    public void aktualisiereRohstoff(RohstoffDTO dto) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        if (dto == null) {
            throw new IllegalArgumentException("Art darf nicht null sein");
        }
        if (dto.getRohstoffId() <= 0) {
            throw new IllegalArgumentException("Art-ID ist erforderlich für Update");
        }
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty()) {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        
        // The existence lookup runs in its own transaction via findById, separate from the one
        // that performs the update below.
        RohstoffDTO existierende = findById(dto.getRohstoffId());
        if (existierende == null) {
            throw new IllegalArgumentException("Art mit ID " + dto.getRohstoffId() + " existiert nicht");
        }
        
        String bez = dto.getBezeichnung().trim();
        dto.setBezeichnung(bez);

        if (dto.getProdIstRohstoffKategorieId() != null
                && !kategorieService.istAktiveFruchtKategorie(dto.getProdIstRohstoffKategorieId())) {
            throw new IllegalArgumentException(
                    "Rohstoff-Konto für die Produktion ist ungültig oder nicht aktiv (nur Konten 1xxx)");
        }

        DBManager.inTransactionVoid(conn -> {
            // Eindeutigkeit prüfen, exklusive des eigenen Datensatzes
            if (rohstoffRepo.existiertAndereArtMitBezeichnung(conn, bez, dto.getRohstoffId())) {
                throw new IllegalArgumentException("Eine Produktart mit der Bezeichnung \"" + bez + "\" existiert bereits.");
            }
            rohstoffRepo.update(conn, dto);
            logger.logInfo("Art aktualisiert: ID " + dto.getRohstoffId());
        });
    }
    
    /**
     * Builds a name list from active records only and drops entries whose name is null or
     * whitespace only.
     */
    public List<String> findAllBezeichnungen() throws SQLException {
        // Nur aktive Einträge
        List<RohstoffDTO> arten = findAktive();
        List<String> result = new ArrayList<>();
        for (RohstoffDTO dto : arten) {
            if (dto.getBezeichnung() != null && !dto.getBezeichnung().isBlank()) {
                result.add(dto.getBezeichnung());
            }
        }
        return result;
    }
    
    /**
     * Includes inactive records; each record becomes its own HashMap, so callers may modify one
     * entry without affecting others.
     */
    public List<Map<String, Object>> findAllAsMap() throws SQLException {
        // Lädt alle Einträge, auch inaktive
        List<RohstoffDTO> arten = findAll();
        List<Map<String, Object>> result = new ArrayList<>();
        for (RohstoffDTO dto : arten) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", dto.getRohstoffId());
            map.put("bezeichnung", dto.getBezeichnung());
            // The boolean is true only for the exact, case-sensitive text "Aktiv"; a status of
            // "aktiv" yields false, while statusString keeps the raw value.
            map.put("status", "Aktiv".equals(dto.getStatus()));
            map.put("statusString", dto.getStatus());
            map.put("produktionsKontoRohstoffKategorieId", dto.getProdIstRohstoffKategorieId());
            map.put("iconPfad", dto.getIconPfad());
            // Called after the base keys are set, so any key it writes with the same name
            // overwrites the value put above.
            ErpTransferJdbc.putMap(map, dto);
            result.add(map);
        }
        return result;
    }
    
    /**
     * The name is passed as given, without the trimming that creation applies before its own
     * check.
     */
    public boolean existiertRohstoff(String bezeichnung) throws SQLException {
        return DBManager.inTransaction(conn -> rohstoffRepo.existiertRohstoff(conn, bezeichnung));
    }
    
    public void loescheRohstoff(int rohstoffId) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        DBManager.inTransactionVoid(conn -> {
            // Deletion is refused while processing approvals reference the raw material; check and
            // delete share one transaction.
            if (rohstoffRepo.existierenFreigaben(conn, rohstoffId)) {
                throw new IllegalArgumentException("Produktart kann nicht gelöscht werden - Verarbeitungsfreigaben vorhanden");
            }
            rohstoffRepo.delete(conn, rohstoffId);
            logger.logInfo("Art gelöscht: ID " + rohstoffId);
        });
    }

    /**
     * No permission check is made here; the returned boolean is whatever the repository reports.
     */
    public boolean setzeFiltrationsFreigabe(int rohstoffId, int filtrationId, boolean zulaessig) throws SQLException {
        return DBManager.inTransaction(conn -> rohstoffRepo.setzeFiltrationsFreigabe(conn, rohstoffId, filtrationId, zulaessig));
    }

    public List<Map<String, Object>> findeAlleVerarbeitungsFreigaben() throws SQLException {
        return DBManager.inTransaction(conn -> rohstoffRepo.findeAlleVerarbeitungsFreigaben(conn));
    }

    /**
     * Speichert die Konto-Zuordnung aus der Produktion
     * @param rohstoffId ID der Rohstoffart
     * @param merkeRohstoff True = merken/aktualisieren, False = Zuordnung unverändert lassen
     * @param rohstoffIstKategorieId Rohstoff-Konto der Rohstoffart
     */
    public void speichereProduktionLernzuordnungArt(int rohstoffId, boolean merkeRohstoff,
                                     Integer rohstoffIstKategorieId) throws SQLException {
        // A non-positive id is silently ignored instead of rejected, unlike setzeProdIstRohstoff.
        if (rohstoffId <= 0) return;
        // The category is validated only when it will actually be stored, so an invalid id is
        // accepted when merkeRohstoff is false.
        if (merkeRohstoff && rohstoffIstKategorieId != null
                && !kategorieService.istAktiveFruchtKategorie(rohstoffIstKategorieId)) {
            throw new IllegalArgumentException(
                    "Rohstoff-Konto für die Produktion ist ungültig oder nicht aktiv (nur Konten 1xxx)");
        }

        DBManager.inTransaction(conn -> {
            RohstoffDTO rohstoff = rohstoffRepo.findById(conn, rohstoffId);
            // A missing record is a silent no-op; null is returned only to satisfy the
            // value-returning transaction variant.
            if (rohstoff == null) return null;
            if (merkeRohstoff) {
                rohstoff.setProdIstRohstoffKategorieId(rohstoffIstKategorieId);
            }
            // Runs even when merkeRohstoff is false, writing the loaded record back unchanged.
            rohstoffRepo.update(conn, rohstoff);
            return null;
        });
    }

    /**
     * Entfernt die Rohstoff-Zuordnung aus der Produktion.
     */
    public void entferneProdIstRohstoff(int rohstoffId) throws SQLException {
        // Same silent handling of a non-positive id as the saving variant; nothing is validated
        // because only null is written.
        if (rohstoffId <= 0) return;
        DBManager.inTransaction(conn -> {
            RohstoffDTO rohstoff = rohstoffRepo.findById(conn, rohstoffId);
            if (rohstoff == null) return null;
            rohstoff.setProdIstRohstoffKategorieId(null);
            rohstoffRepo.update(conn, rohstoff);
            return null;
        });
    }

    /**
     * Setzt die Produktionszuordnung der Produktionsart (optional).
     *
     * @param rohstoffId             ID der Produktart
     * @param rohstoffIstKategorieId Rohstoff-Konto (optional); null entfernt/unsetzt den Wert
     */
    public void setzeProdIstRohstoff(int rohstoffId,
                                        Integer rohstoffIstKategorieId) throws SQLException {
        // Here a bad id throws, and a missing record also throws below, unlike the two lenient
        // methods above.
        if (rohstoffId <= 0) {
            throw new IllegalArgumentException("Ungültige Art-ID.");
        }
        if (rohstoffIstKategorieId != null
                && !kategorieService.istAktiveFruchtKategorie(rohstoffIstKategorieId)) {
            throw new IllegalArgumentException(
                    "Rohstoff-Konto für die Produktion ist ungültig oder nicht aktiv (nur Konten 1xxx).");
        }
        DBManager.inTransaction(conn -> {
            RohstoffDTO rohstoff = rohstoffRepo.findById(conn, rohstoffId);
            if (rohstoff == null) {
                throw new IllegalArgumentException("Produktart nicht gefunden.");
            }
            // Null is allowed and clears the assignment; a non-null id has already passed the
            // active-category check.
            rohstoff.setProdIstRohstoffKategorieId(rohstoffIstKategorieId);
            rohstoffRepo.update(conn, rohstoff);
            return null;
        });
    }

    /**
     * Führt Rohstoffe zusammen (nur Stammdatenverwaltung).
     *
     * @param zielArtId           ID der Ziel-Produktart
     * @param quellArtIds         mindestens eine weitere Produktart
     * @param ggfNeueBezeichnung  optional neue Bezeichnung des Ziels
     */
    public int fuehreZusammen(int zielArtId, List<Integer> quellArtIds, String ggfNeueBezeichnung) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        // Only one source id is required because the target counts as the second raw material; for
        // example, target 5 with sources [7] passes. The result is the repository's value
        // unchanged.
        if (quellArtIds == null || quellArtIds.isEmpty()) {
            throw new IllegalArgumentException("Mindestens zwei Rohstoffe sind zum Zusammenführen nötig");
        }
        return DBManager.inTransaction(conn ->
                rohstoffRepo.fuehreZusammen(conn, zielArtId, quellArtIds, ggfNeueBezeichnung));
    }
}
