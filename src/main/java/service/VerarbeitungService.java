/*
 * Keeps the master data for Verarbeitung records behind a service layer that reads and writes them
 * through VerarbeitungRepo, handing each repository call a connection from DBManager.inTransaction
 * or inTransactionVoid. Every method that changes data first calls
 * AccessControl.requireStammdatenverwaltung, and only then runs its own input checks and database
 * work. Methods that set the production account validate the category ID through KategorieService
 * before they open any connection. Gebinde releases are written one pair of Verarbeitung and
 * Gebinde at a time. A transfer reads the whole release list and copies the matching entries to
 * another Gebinde.
 */
package service;

import core.AccessControl;
import core.DBManager;

import dto.VerarbeitungDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import repo.ErpTransferJdbc;
import repo.VerarbeitungRepo;

import util.LogManager;

public class VerarbeitungService {
    private static final LogManager logger = LogManager.getInstance();
    private final VerarbeitungRepo verarbeitungRepo;
    /**
     * Used only to check a production category ID before it is written, by both the name-based and
     * the ID-based setter.
     */
    private final KategorieService kategorieService = new KategorieService();

    public VerarbeitungService() {
        this.verarbeitungRepo = new VerarbeitungRepo();
    }

    public VerarbeitungDTO findById(int verarbeitungId) throws SQLException {
        // Returns whatever the repository yields, which aktualisiereVerarbeitung treats as "not
        // found" when it is null.
        return DBManager.inTransaction(conn -> verarbeitungRepo.findById(conn, verarbeitungId));
    }

    public List<VerarbeitungDTO> findAll() throws SQLException {
        return DBManager.inTransaction(conn -> verarbeitungRepo.findAll(conn));
    }

    public List<VerarbeitungDTO> findAktive() throws SQLException {
        return DBManager.inTransaction(conn -> verarbeitungRepo.findAktive(conn));
    }

    public VerarbeitungDTO findByBezeichnung(String bezeichnung) throws SQLException {
        // A null or blank name returns null without touching the database.
        if (bezeichnung == null || bezeichnung.isBlank()) {
            return null;
        }
        // The name is trimmed and held in a final local so the lambda can capture it, so "  Kochen
        // " is looked up as "Kochen".
        final String b = bezeichnung.trim();
        return DBManager.inTransaction(conn -> verarbeitungRepo.findByBezeichnung(conn, b));
    }

    /**
     * Setzt das Verarbeitungs-Konto (3xxx) für die Produktion der Verarbeitung mit der angegebenen Bezeichnung.
     */
    public void speichereProduktionLernVerarbeitung(String bezeichnung, Integer verarbeitungIstKategorieId)
            throws SQLException {
        // The access check runs before anything else, so even a blank name requires the
        // permission. A blank name then returns silently. A null category ID skips the category
        // check and is set on the record as null.
        AccessControl.requireStammdatenverwaltung();
        if (bezeichnung == null || bezeichnung.isBlank()) {
            return;
        }
        if (verarbeitungIstKategorieId != null
                && !kategorieService.istAktiveVerarbeitungKategorie(verarbeitungIstKategorieId)) {
            throw new IllegalArgumentException(
                    "Verarbeitungs-Konto f\u00fcr die Produktion ist ung\u00fcltig oder nicht aktiv (nur Konten 3xxx)");
        }
        final String b = bezeichnung.trim();
        DBManager.inTransaction(conn -> {
            VerarbeitungDTO h = verarbeitungRepo.findByBezeichnung(conn, b);
            // An unknown name is a silent no-op here, unlike setzeProdIstVerarbeitungKategorieId,
            // which throws for an unknown ID.
            if (h == null) {
                return null;
            }
            h.setProdIstVerarbeitungKategorieId(verarbeitungIstKategorieId);
            verarbeitungRepo.update(conn, h);
            return null;
        });
    }

    public void setzeProdIstVerarbeitungKategorieId(int verarbeitungId, Integer verarbeitungIstKategorieId)
            throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        // IDs of zero or below are rejected before the category check and before any lookup.
        if (verarbeitungId <= 0) {
            throw new IllegalArgumentException("Ung\u00fcltige Haltbarkeits-ID.");
        }
        if (verarbeitungIstKategorieId != null
                && !kategorieService.istAktiveVerarbeitungKategorie(verarbeitungIstKategorieId)) {
            throw new IllegalArgumentException(
                    "Verarbeitungs-Konto f\u00fcr die Produktion ist ung\u00fcltig oder nicht aktiv (nur Konten 3xxx).");
        }
        DBManager.inTransaction(conn -> {
            // Lookup and update run in the same inTransaction lambda, and an unknown ID throws
            // from inside it before update is reached.
            VerarbeitungDTO h = verarbeitungRepo.findById(conn, verarbeitungId);
            if (h == null) {
                throw new IllegalArgumentException("Haltbarkeit nicht gefunden.");
            }
            h.setProdIstVerarbeitungKategorieId(verarbeitungIstKategorieId);
            verarbeitungRepo.update(conn, h);
            return null;
        });
    }

    public int erstelleVerarbeitung(VerarbeitungDTO dto) throws SQLException {
        // Validates the DTO, then inserts it. The name is only checked for emptiness after
        // trimming and is stored as given.
        AccessControl.requireStammdatenverwaltung();
        if (dto == null) {
            throw new IllegalArgumentException("Haltbarkeit darf nicht null sein");
        }
        
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty()) {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        
        // A null or blank status is replaced on the caller's own DTO, so a DTO with status "  "
        // comes back with "Aktiv" after the call.
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty()) {
            dto.setStatus("Aktiv");
        }
        
        // Returns the ID produced by the repository insert and logs it.
        return DBManager.inTransaction(conn -> {
            int neueId = verarbeitungRepo.insert(conn, dto);
            logger.logInfo("Haltbarkeit erstellt mit ID: " + neueId);
            return neueId;
        });
    }

    public void aktualisiereVerarbeitung(VerarbeitungDTO dto) throws SQLException {
        // Needs a positive ID and a non-blank name. The status is not defaulted here, so a null
        // status is passed to update unchanged.
        AccessControl.requireStammdatenverwaltung();
        if (dto == null) {
            throw new IllegalArgumentException("Haltbarkeit darf nicht null sein");
        }
        
        if (dto.getVerarbeitungId() <= 0) {
            throw new IllegalArgumentException("Haltbarkeits-ID ist erforderlich f\u00fcr Update");
        }
        
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty()) {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        
        // Prüfe, ob Haltbarkeit existiert
        VerarbeitungDTO existierende = findById(dto.getVerarbeitungId());
        if (existierende == null) {
            throw new IllegalArgumentException("Haltbarkeit mit ID " + dto.getVerarbeitungId() + " existiert nicht");
        }
        
        DBManager.inTransactionVoid(conn -> {
            verarbeitungRepo.update(conn, dto);
            logger.logInfo("Haltbarkeit aktualisiert: ID " + dto.getVerarbeitungId());
        });
    }

    /**
     * Holt alle aktiven Haltbarkeitsbezeichnungen
     * @return Liste von Bezeichnungen
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<String> findAllBezeichnungen() throws SQLException {
        // Only active records are used. Names that are null or blank are dropped, and the rest are
        // kept untrimmed in the order findAktive returns them.
        List<VerarbeitungDTO> haltbarkeiten = findAktive();
        List<String> result = new ArrayList<>();
        
        for (VerarbeitungDTO dto : haltbarkeiten) {
            if (dto.getBezeichnung() != null && !dto.getBezeichnung().isBlank()) {
                result.add(dto.getBezeichnung());
            }
        }
        
        return result;
    }
    
    /**
     * Holt alle Haltbarkeiten als Map-Liste
     * @return Liste von Maps mit Haltbarkeiten-Daten
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<Map<String, Object>> findAllAsMap() throws SQLException {
        // Builds one map per record for every record, active or not. "status" is the boolean
        // result of an exact, case-sensitive comparison with "Aktiv", so "aktiv" maps to false,
        // while "statusString" keeps the raw value.
        List<VerarbeitungDTO> haltbarkeiten = findAll();
        List<Map<String, Object>> result = new ArrayList<>();
        
        for (VerarbeitungDTO dto : haltbarkeiten) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", dto.getVerarbeitungId());
            map.put("bezeichnung", dto.getBezeichnung());
            map.put("status", "Aktiv".equals(dto.getStatus()));
            map.put("statusString", dto.getStatus()); // String-Version des Status
            map.put("produktionsKontoVerarbeitungKategorieId", dto.getProdIstVerarbeitungKategorieId());
            map.put("iconPfad", dto.getIconPfad());
            map.put("haltbarkeitTage", dto.getHaltbarkeitTage());
            // Called after the fixed keys are set, with the same map and DTO.
            ErpTransferJdbc.putMap(map, dto);
            result.add(map);
        }
        
        return result;
    }

    /**
     * Löscht eine Haltbarkeit
     * @param verarbeitungId Die ID der zu löschenden Haltbarkeit
     * @throws SQLException wenn Datenbankfehler auftritt
     * @throws IllegalArgumentException wenn noch Gebindefreigaben existieren
     */
    public void loescheVerarbeitung(int verarbeitungId) throws SQLException {
        // The release check and the delete share one inTransactionVoid lambda. If releases exist,
        // the exception is thrown before delete runs.
        AccessControl.requireStammdatenverwaltung();
        DBManager.inTransactionVoid(conn -> {
            if (verarbeitungRepo.existierenFreigaben(conn, verarbeitungId)) {
                throw new IllegalArgumentException("Haltbarkeit kann nicht gel\u00f6scht werden - Gebindefreigaben vorhanden");
            }
            
            verarbeitungRepo.delete(conn, verarbeitungId);
            logger.logInfo("Haltbarkeit gel\u00f6scht: ID " + verarbeitungId);
        });
    }

    /**
     * Setzt die Zulässigkeit einer Haltbarkeit-Gebinde-Kombination für ein bestimmtes Gebinde
     * @param verarbeitungId Die Haltbarkeits-ID
     * @param gebindeId Die Gebinde-ID
     * @param zulaessig true wenn zulässig, false wenn nicht zulässig
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public boolean setzeGebindeFreigabe(int verarbeitungId, int gebindeId, boolean zulaessig) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        // Passes the repository's boolean result straight back to the caller.
        return DBManager.inTransaction(conn -> verarbeitungRepo.setzeGebindeFreigabe(conn, verarbeitungId, gebindeId, zulaessig));
    }

    /**
     * Findet alle Gebinde-Freigaben
     * @return Liste von Maps mit Freigabe-Informationen
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public List<Map<String, Object>> findeAlleGebindeFreigaben() throws SQLException {
        return DBManager.inTransaction(conn -> verarbeitungRepo.findeAlleGebindeFreigaben(conn));
    }

    /**
     * Überträgt alle Haltbarkeits-Freigaben von einem Gebinde auf ein anderes
     * @param alteGebindeId Die ID des alten Gebindes
     * @param neueGebindeId Die ID des neuen Gebindes
     * @return true wenn die Übertragung erfolgreich war
     * @throws SQLException wenn Datenbankfehler auftritt
     */
    public boolean uebertrageGebindeFreigaben(int alteGebindeId, int neueGebindeId) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        // Reads the full release list, filters it in memory by the old Gebinde ID, and writes each
        // match for the new Gebinde. The old entries are never removed. For example, releases (1,
        // true) and (2, false) on Gebinde 5 moved to 9 lead to setzeGebindeFreigabe(1, 9, true)
        // and (2, 9, false).
        return DBManager.inTransaction(conn -> {
            // Finde alle Freigaben für das alte Gebinde
            List<Map<String, Object>> alleFreigaben = verarbeitungRepo.findeAlleGebindeFreigaben(conn);
            List<Map<String, Object>> freigabenFuerAltesGebinde = new java.util.ArrayList<>();
            
            for (Map<String, Object> freigabe : alleFreigaben) {
                Integer gebindeId = getIntValue(freigabe.get("gebindeId"));
                // The null check must come first, because comparing an int with a null Integer
                // would unbox it and throw.
                if (gebindeId != null && alteGebindeId == gebindeId) {
                    freigabenFuerAltesGebinde.add(freigabe);
                }
            }
            
            // Übertrage alle gefundenen Freigaben auf das neue Gebinde
            for (Map<String, Object> freigabe : freigabenFuerAltesGebinde) {
                Integer verarbeitungIdObj = getIntValue(freigabe.get("verarbeitungId"));
                // Entries whose verarbeitungId cannot be read as an integer are skipped rather
                // than aborting the transfer.
                if (verarbeitungIdObj == null) continue; // Überspringe ungültige Einträge
                
                int verarbeitungId = verarbeitungIdObj;
                Object zulaessigObj = freigabe.get("zulaessig");
                final boolean zulaessig;
                // A Boolean is used as is, and any Number counts as true when its int value is
                // nonzero, so 1 gives true and 0 gives false. Any other type, including the String
                // "true", gives false.
                if (zulaessigObj instanceof Boolean) {
                    zulaessig = (Boolean) zulaessigObj;
                } else if (zulaessigObj instanceof Number) {
                    zulaessig = ((Number) zulaessigObj).intValue() != 0;
                } else {
                    zulaessig = Boolean.TRUE.equals(zulaessigObj);
                }
                
                verarbeitungRepo.setzeGebindeFreigabe(conn, verarbeitungId, neueGebindeId, zulaessig);
            }
            
            // The result is true whenever the loop finishes, even if no release matched.
            return true;
        });
    }
    
    /**
     * Hilfsmethode: Konvertiert einen Wert zu Integer
     */
    private static Integer getIntValue(Object value) {
        // Numbers are truncated through intValue, so 3.7 gives 3. Anything else is parsed from its
        // toString, so "12" gives 12, while "abc" or " 12" with a leading space give null.
        if (value == null) return null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
