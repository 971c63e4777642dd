/*
 * Manages Filtration master records through FiltrationRepo, running each repository call inside a
 * DBManager transaction lambda. Reads need no access check, while every write method first calls
 * AccessControl.requireStammdatenverwaltung. The two methods that set the production filtration
 * account check the account id through KategorieService before the transaction opens, then load,
 * modify and update the record on one connection. The helpers at the end reuse findAktive and
 * findAll and reshape the DTOs into strings or maps for the GUI.
 */
package service;

import core.AccessControl;
import core.DBManager;

import dto.FiltrationDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import repo.ErpTransferJdbc;
import repo.FiltrationRepo;

import util.LogManager;

/**
 * Service für Verarbeitungs-Stammdaten (Filtration: Bezeichnung + Produktions-Filtrations-Konto).
 * Datenbankzugriff erfolgt über {@link #filtrationRepo}.
 */
public class FiltrationService
{
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Set once in the constructor and shared by every method; each call passes it the connection
     * of the current transaction.
     */
    private final FiltrationRepo filtrationRepo;
    /**
     * Used only to check a filtration account id before it is written to a record.
     */
    private final KategorieService kategorieService = new KategorieService();
    
    public FiltrationService()
    {
        this.filtrationRepo = new FiltrationRepo();
    }
    
    /**
     * Findet eine Verarbeitung per ID
     */
    public FiltrationDTO findById(int filtrationId) throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            FiltrationRepo repo = this.filtrationRepo;
            return repo.findById(conn, filtrationId);
        });
    }
    
    /**
     * Lädt alle Verarbeitungen
     */
    public List<FiltrationDTO> findAll() throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            FiltrationRepo repo = this.filtrationRepo;
            return repo.findAll(conn);
        });
    }
    
    /**
     * Lädt alle aktiven Verarbeitungen
     */
    public List<FiltrationDTO> findAktive() throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            FiltrationRepo repo = this.filtrationRepo;
            return repo.findAktive(conn);
        });
    }
    
    /**
     * Findet Verarbeitung per Bezeichnung (getrimmt); null bei leerer Bezeichnung
     */
    public FiltrationDTO findByBezeichnung(String bezeichnung) throws SQLException
    {
        // A null or blank label returns null without opening a transaction; any other label is
        // trimmed, so " Kieselgur " and "Kieselgur" query the same value.
        if (bezeichnung == null || bezeichnung.isBlank())
        {
            return null;
        }
        String b = bezeichnung.trim();
        return DBManager.inTransaction(conn -> {
            FiltrationRepo repo = this.filtrationRepo;
            return repo.findByBezeichnung(conn, b);
        });
    }
    
    /**
     * Lernt Filtration aus der Produktion: setzt bei einer vorhandenen Verarbeitung
     * mit dieser Bezeichnung das Produktions-Filtrations-Konto. Existiert keine, passiert nichts.
     */
    public void speichereProduktionLernFiltration(String bezeichnung, Integer filtrationIstKategorieId) throws SQLException
    {
        // The access check runs before the blank test, so even a call that changes nothing needs
        // the permission.
        AccessControl.requireStammdatenverwaltung();
        if (bezeichnung == null || bezeichnung.isBlank())
        {
            return;
        }
        // A null account id skips the check and is written as null, which clears the account on
        // the matching record.
        if (filtrationIstKategorieId != null
            && !kategorieService.istAktiveFiltrationKategorie(filtrationIstKategorieId))
        {
            throw new IllegalArgumentException(
                "Filtrations-Konto für die Produktion ist ungültig oder nicht aktiv (nur Konten 4xxx)");
        }
        
        String b = bezeichnung.trim();
        // The lambda returns null on both paths only because inTransaction expects a value; the
        // result is discarded.
        DBManager.inTransaction(conn -> {
        	FiltrationDTO vorhandene = this.filtrationRepo.findByBezeichnung(conn, b);
            // No record with this label means the learned account is silently dropped, with no
            // insert and no exception.
            if (vorhandene == null)
            {
                return null;
            }
            vorhandene.setProdIstFiltrationKategorieId(filtrationIstKategorieId);
            this.filtrationRepo.update(conn, vorhandene);
            return null;
        });
    }
    
    /**
     * Setzt ausschließlich das Produktions-Filtrations-Konto für eine Verarbeitung.
     */
    public void setzeProdIstFiltrationKategorieId(int filtrationId, Integer filtrationIstKategorieId) throws SQLException
    {
        AccessControl.requireStammdatenverwaltung();
        // Zero and negative ids are rejected before any database or KategorieService access.
        if (filtrationId <= 0)
        {
            throw new IllegalArgumentException("Ungültige Verarbeitungs-ID.");
        }
        if (filtrationIstKategorieId != null
            && !kategorieService.istAktiveFiltrationKategorie(filtrationIstKategorieId))
        {
            throw new IllegalArgumentException(
                "Filtrations-Konto für die Produktion ist ungültig oder nicht aktiv (nur Konten 4xxx).");
        }
        DBManager.inTransaction(conn -> {
        	FiltrationDTO vorhandene = this.filtrationRepo.findById(conn, filtrationId);
            if (vorhandene == null)
            {
                // Unlike the learning method above, a missing record here raises an exception from
                // inside the transaction.
                throw new IllegalArgumentException("Verarbeitung nicht gefunden.");
            }
            vorhandene.setProdIstFiltrationKategorieId(filtrationIstKategorieId);
            this.filtrationRepo.update(conn, vorhandene);
            return null;
        });
    }
    
    /**
     * Erstellt eine neue Verarbeitung
     */
    public int erstelleFiltration(FiltrationDTO dto) throws SQLException
    {
        AccessControl.requireStammdatenverwaltung();
        if (dto == null)
        {
            throw new IllegalArgumentException("Verarbeitung darf nicht null sein");
        }
        // The label is only checked for content here; the DTO is inserted with the label exactly
        // as given, untrimmed.
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty())
        {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        // Mutates the caller's DTO, so after the call its status reads "Aktiv" when it was null or
        // blank.
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty())
        {
            dto.setStatus("Aktiv");
        }
        return DBManager.inTransaction(conn -> {
        	int neueId = this.filtrationRepo.insert(conn, dto);
            logger.logInfo("Verarbeitung erstellt mit ID: " + neueId);
            return neueId;
        });
    }
    
    /**
     * Aktualisiert eine bestehende Verarbeitung
     */
    public void aktualisiereFiltration(FiltrationDTO dto) throws SQLException
    {
        AccessControl.requireStammdatenverwaltung();
        if (dto == null)
        {
            throw new IllegalArgumentException("Verarbeitung darf nicht null sein");
        }
        if (dto.getFiltrationId() <= 0)
        {
            throw new IllegalArgumentException("Verarbeitungs-ID ist erforderlich für Update");
        }
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty())
        {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        // The existence check runs in its own transaction through findById, separate from the
        // update transaction below.
        FiltrationDTO existierende = findById(dto.getFiltrationId());
        if (existierende == null)
        {
            throw new IllegalArgumentException("Verarbeitung mit ID " + dto.getFiltrationId() + " existiert nicht");
        }
        DBManager.inTransactionVoid(conn -> {
        	this.filtrationRepo.update(conn, dto);
            logger.logInfo("Verarbeitung aktualisiert: ID " + dto.getFiltrationId());
        });
    }
    
    /**
     * Prüft ob eine Verarbeitung existiert
     */
    public boolean existiertFiltration(String bezeichnung) throws SQLException
    {
    	// Passes the label as given, without the null, blank and trim handling that
    	// findByBezeichnung applies.
    	return DBManager.inTransaction(conn -> {
    		return this.filtrationRepo.existiertFiltration(conn, bezeichnung);
    	});
    }
    
    /**
     * Löscht eine Verarbeitung samt ihrer Freigaben
     */
    public void loescheFiltration(int filtrationId) throws SQLException
    {
        AccessControl.requireStammdatenverwaltung();
        DBManager.inTransactionVoid(conn -> {
            // Removes the releases before the record itself, both on the same connection within
            // one inTransactionVoid call.
            filtrationRepo.loescheFreigaben(conn, filtrationId);
            FiltrationRepo repo = this.filtrationRepo;
            repo.delete(conn, filtrationId);
            logger.logInfo("Verarbeitung gelöscht: ID " + filtrationId);
        });
    }
    
    // ==================== Zugeordnete Rohstoffe ====================
    
    /**
     * Findet alle zulässigen Verarbeitungen für einen bestimmten Rohstoff
     */
    public List<String> findZulaessigeFiltrationByRohstoff(String produktArt) throws SQLException
    {
        return DBManager.inTransaction(conn -> {
            return filtrationRepo.findZulaessigeFiltrationByRohstoff(conn, produktArt);
        });
    }
    
    // ==================== Convenience-Methoden für GUI ====================
    
    /**
     * Lädt alle aktiven Verarbeitungsbezeichnungen für ComboBox
     */
    public List<String> findAllBezeichnungen() throws SQLException
    {
        // Keeps the order returned by findAktive and skips entries whose label is null or blank.
        List<FiltrationDTO> verarbeitungen = this.findAktive();
        List<String> result = new ArrayList<>();
        for (FiltrationDTO dto : verarbeitungen)
        {
            if (dto.getBezeichnung() != null && !dto.getBezeichnung().isBlank())
            {
                result.add(dto.getBezeichnung());
            }
        }
        return result;
    }
    
    /**
     * Lädt alle Verarbeitungsdaten als Map.
     * {@code produktionsKontoFiltrationKategorieId} = Produktions-Filtrations-Konto der Verarbeitung.
     */
    public List<Map<String, Object>> findAllAsMap() throws SQLException
    {
        List<FiltrationDTO> verarbeitungen = this.findAll();
        List<Map<String, Object>> result = new ArrayList<>();
        for (FiltrationDTO dto : verarbeitungen)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", dto.getFiltrationId());
            map.put("bezeichnung", dto.getBezeichnung());
            // Compares exactly and case-sensitively, so only "Aktiv" gives true; the raw value
            // stays available under statusString.
            map.put("status", "Aktiv".equals(dto.getStatus()));
            map.put("statusString", dto.getStatus());
            map.put("produktionsKontoFiltrationKategorieId", dto.getProdIstFiltrationKategorieId());
            map.put("iconPfad", dto.getIconPfad());
            // Each map is handed to ErpTransferJdbc.putMap with its DTO after the fixed keys are
            // set and before it joins the result list.
            ErpTransferJdbc.putMap(map, dto);
            result.add(map);
        }
        return result;
    }
}
