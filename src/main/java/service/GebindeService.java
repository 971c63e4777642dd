package service;

import core.AccessControl;
import core.DBManager;

import dto.GebindeDTO;
import dto.VerpackungseinheitDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import repo.ErpTransferJdbc;
import repo.GebindeRepo;
import repo.VerpackungseinheitRepo;

import util.LogManager;

public class GebindeService {
    private static final LogManager logger = LogManager.getInstance();
    /**
     * This is the status the previous entry receives once a new version replaces it.
     */
    private static final String STATUS_NACH_VERSIONIERUNG = "inaktiv";

    private final GebindeRepo gebindeRepo = new GebindeRepo();
    private final VerpackungseinheitRepo verpackungseinheitRepo = new VerpackungseinheitRepo();
    private final KategorieService kategorieService = new KategorieService();

    /**
     * Holt ein Gebinde anhand seiner ID
     * 
     * @param gebindeId Die ID des Gebindes
     * @return Das Gebinde oder null, falls nicht gefunden
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     */
    public GebindeDTO findById(int gebindeId) throws SQLException {
        return DBManager.inTransaction(conn -> gebindeRepo.findById(conn, gebindeId));
    }

    /** Lädt mehrere Gebinde anhand ihrer IDs. */
    public java.util.Map<Integer, GebindeDTO> findByIds(Collection<Integer> gebindeIds) throws SQLException {
        // A null or empty input returns a new empty map without opening a transaction.
        if (gebindeIds == null || gebindeIds.isEmpty()) return new java.util.HashMap<>();
        return DBManager.inTransaction(conn -> gebindeRepo.findByIds(conn, gebindeIds));
    }
    
    /**
     * Holt alle Gebinde
     * 
     * @return Liste aller Gebinde
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     */
    public List<GebindeDTO> findAll() throws SQLException {
        return DBManager.inTransaction(conn -> gebindeRepo.findAll(conn));
    }
    
    /**
     * Holt alle aktiven Gebinde
     * 
     * @return Liste der aktiven Gebinde
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     */
    public List<GebindeDTO> findAktive() throws SQLException {
        return DBManager.inTransaction(conn -> gebindeRepo.findAktive(conn));
    }
    
    /**
     * Erstellt ein neues Gebinde
     * 
     * @param dto Das Gebinde-DTO
     * @return Die ID des neu erstellten Gebindes
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     * @throws IllegalArgumentException Wenn die Geschäftsregeln verletzt werden
     */
    public int erstelleGebinde(GebindeDTO dto) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        if (dto == null) {
            throw new IllegalArgumentException("Gebinde darf nicht null sein");
        }
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty()) {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        
        // Validierung: Verpackungseinheit muss existieren (wenn gesetzt)
        if (dto.getVerpackungseinheitId() != null && dto.getVerpackungseinheitId() > 0) {
            // The existence check runs in its own transaction, before and separate from the
            // insert.
            VerpackungseinheitDTO verpackungseinheit = DBManager.inTransaction(conn -> verpackungseinheitRepo.findById(conn, dto.getVerpackungseinheitId()));
            if (verpackungseinheit == null) {
                throw new IllegalArgumentException("Verpackungseinheit mit ID " + dto.getVerpackungseinheitId() + " existiert nicht");
            }
        }
        
        // A null KategorieId is allowed. A set ID must be an active Gebinde category according to
        // KategorieService.
        if (dto.getKategorieId() != null
                && !kategorieService.istAktiveGebindeKategorie(dto.getKategorieId())) {
            throw new IllegalArgumentException(
                    "Gebinde-Kategorie ist ungültig oder nicht aktiv (nur Konten 2xxx)");
        }

        // Standard-Status setzen wenn nicht gesetzt
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty()) {
            dto.setStatus("Aktiv");
        }
        
        // Insert and log run in one transaction, and the generated ID is returned.
        return DBManager.inTransaction(conn -> {
            int neueId = gebindeRepo.insert(conn, dto);
            logger.logInfo("Gebinde erstellt mit ID: " + neueId);
            return neueId;
        });
    }
    
    /**
     * Aktualisiert ein bestehendes Gebinde
     * 
     * @param dto Das Gebinde-DTO
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     * @throws IllegalArgumentException Wenn die Geschäftsregeln verletzt werden
     */
    public void aktualisiereGebinde(GebindeDTO dto) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        if (dto == null) {
            throw new IllegalArgumentException("Gebinde darf nicht null sein");
        }
        // IDs of 0 or below are treated as "not yet saved".
        if (dto.getGebindeId() <= 0) {
            throw new IllegalArgumentException("Gebinde-ID ist erforderlich für Update");
        }
        if (dto.getBezeichnung() == null || dto.getBezeichnung().trim().isEmpty()) {
            throw new IllegalArgumentException("Bezeichnung ist erforderlich");
        }
        
        // Validierung: Verpackungseinheit muss existieren (wenn gesetzt)
        if (dto.getVerpackungseinheitId() != null && dto.getVerpackungseinheitId() > 0) {
            VerpackungseinheitDTO verpackungseinheit = DBManager.inTransaction(conn -> verpackungseinheitRepo.findById(conn, dto.getVerpackungseinheitId()));
            if (verpackungseinheit == null) {
                throw new IllegalArgumentException("Verpackungseinheit mit ID " + dto.getVerpackungseinheitId() + " existiert nicht");
            }
        }
        
        if (dto.getKategorieId() != null
                && !kategorieService.istAktiveGebindeKategorie(dto.getKategorieId())) {
            throw new IllegalArgumentException(
                    "Gebinde-Kategorie ist ungültig oder nicht aktiv (nur Konten 2xxx)");
        }
        
        // The existence check comes after the field validation and runs in its own transaction,
        // separate from the update.
        GebindeDTO existierendes = findById(dto.getGebindeId());
        if (existierendes == null) {
            throw new IllegalArgumentException("Gebinde mit ID " + dto.getGebindeId() + " existiert nicht");
        }
        
        DBManager.inTransactionVoid(conn -> {
            gebindeRepo.update(conn, dto);
            logger.logInfo("Gebinde aktualisiert: ID " + dto.getGebindeId());
        });
    }
    
    /**
     * Speichert eine Gebinde-Bearbeitung mit Versionierung.
     * Ohne produktionsrelevante Änderungen verhält sie sich wie ein normales Update.
     * 
     * @param neu Das neue Gebinde-DTO (mit bestehender ID)
     * @return Die ID des aktiven Eintrags (alte ID im Nicht-Versioning-Fall, neue ID im Versioning-Fall)
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     * @throws IllegalArgumentException Wenn die Geschäftsregeln verletzt werden
     */
    public int speichereBearbeitungMitVersionierung(GebindeDTO neu) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        // A null DTO and an ID of 0 or below are rejected with the same message.
        if (neu == null || neu.getGebindeId() <= 0) {
            throw new IllegalArgumentException("Gebinde-ID ist für Bearbeitung erforderlich");
        }
        GebindeDTO existierendes = findById(neu.getGebindeId());
        if (existierendes == null) {
            throw new IllegalArgumentException("Gebinde mit ID " + neu.getGebindeId() + " existiert nicht");
        }

        // Nicht-produktionsrelevante Änderungen werden direkt aktualisiert
        if (!istProduktionsrelevantGeaendert(existierendes, neu)) {
            // Changes that are not production-relevant keep the same ID, and the status stays as
            // given in neu.
            aktualisiereGebinde(neu);
            return neu.getGebindeId();
        }

        int alteId = neu.getGebindeId();
        String alterStatus = existierendes.getStatus();
        // The old entry is set to inactive before the new version is created. Each step runs in
        // its own transaction, so the catch block below can only reset statuses; it does not
        // undo rows already written.
        aktualisiereStatus(alteId, STATUS_NACH_VERSIONIERUNG);
        int neueId = -1;

        try {
            // Neue Version anlegen
            GebindeDTO version = new GebindeDTO();
            version.setBezeichnung(neu.getBezeichnung());
            version.setEinheit(neu.getEinheit());
            version.setMenge(neu.getMenge());
            version.setPreis(neu.getPreis());
            version.setVerpackungseinheitId(neu.getVerpackungseinheitId());
            version.setKategorieId(neu.getKategorieId());
            version.setSortierung(neu.getSortierung());
            // A null or blank status is replaced with "Aktiv" by erstelleGebinde.
            version.setStatus(neu.getStatus());
            version.setIconPfad(neu.getIconPfad());

            // erstelleGebinde checks access and validates the Verpackungseinheit and Kategorie
            // again, then returns the new ID used for the transfer below.
            neueId = erstelleGebinde(version);

            // Freigaben/Zuordnungen auf neue Version übertragen
            VerarbeitungService verarbeitungService = new VerarbeitungService();
            // This runs only after the new version exists, because freigaben are moved from the
            // old ID to the new ID.
            verarbeitungService.uebertrageGebindeFreigaben(alteId, neueId);
            logger.logInfo("Gebinde versioniert: alt=" + alteId + " neu=" + neueId);
            return neueId;
        } catch (SQLException | RuntimeException e) {
            try {
                if (neueId > 0) {
                    aktualisiereStatus(neueId, STATUS_NACH_VERSIONIERUNG);
                }
                // A missing old status is restored as "Aktiv", the same default erstelleGebinde
                // uses.
                aktualisiereStatus(alteId, alterStatus != null ? alterStatus : "Aktiv");
            } catch (SQLException rollbackEx) {
                // A failed status reset is only logged, so that the original error is the one
                // rethrown.
                logger.logWarning("Rollback Gebinde-Status nach fehlgeschlagener Versionierung: "
                        + rollbackEx.getMessage());
            }
            // Runtime exceptions are wrapped, so an IllegalArgumentException from erstelleGebinde
            // reaches the caller as an SQLException with that exception as its cause.
            throw e instanceof SQLException sql ? sql : new SQLException(e);
        }
    }

    /** true wenn Einheit, Menge, Preis, Verpackungseinheit oder Kategorie geändert wurden. */
    static boolean istProduktionsrelevantGeaendert(GebindeDTO existierendes, GebindeDTO neu) {
        // A missing side counts as a change, which sends the edit down the versioning path.
        if (existierendes == null || neu == null) return true;
        return !java.util.Objects.equals(normalizeEinheit(existierendes.getEinheit()),
                normalizeEinheit(neu.getEinheit()))
                || !mengeEquals(existierendes.getMenge(), neu.getMenge())
                || !preisEquals(existierendes.getPreis(), neu.getPreis())
                || !java.util.Objects.equals(normalizeId(existierendes.getVerpackungseinheitId()),
                normalizeId(neu.getVerpackungseinheitId()))
                || !java.util.Objects.equals(normalizeId(existierendes.getKategorieId()),
                normalizeId(neu.getKategorieId()));
    }

    private static String normalizeEinheit(String einheit) {
        // A null, empty or whitespace-only Einheit counts as "no Einheit". Surrounding spaces are
        // ignored, so " kg" equals "kg", but the comparison is case-sensitive.
        return einheit == null || einheit.isBlank() ? null : einheit.trim();
    }

    private static Integer normalizeId(Integer id) {
        // A null, 0 or negative ID counts as "no reference", so switching between null and 0 is
        // not a change.
        return id == null || id <= 0 ? null : id;
    }

    private static boolean mengeEquals(Double alteMenge, Double neueMenge) {
        if (alteMenge == null && neueMenge == null) return true;
        if (alteMenge == null || neueMenge == null) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        return Double.compare(alteMenge, neueMenge) == 0;
    }

    private static boolean preisEquals(java.math.BigDecimal alterPreis, java.math.BigDecimal neuerPreis) {
        if (alterPreis == null && neuerPreis == null) return true;
        if (alterPreis == null || neuerPreis == null) return false;
        // compareTo ignores scale, so 1.5 and 1.50 are equal here, while BigDecimal.equals would
        // report a change.
        return alterPreis.compareTo(neuerPreis) == 0;
    }
    
    /**
     * Holt alle Gebinde als Map
     *
     * @return Liste von Maps mit Gebinde-Daten
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     */
    public List<Map<String, Object>> findAllAsMap() throws SQLException {
        List<GebindeDTO> gebinde = findAll();
        List<Map<String, Object>> result = new ArrayList<>();
        
        for (GebindeDTO dto : gebinde) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", dto.getGebindeId());
            map.put("bezeichnung", dto.getBezeichnung());
            map.put("sortierung", dto.getSortierung());
            // Status wird als boolean zurückgegeben
            map.put("status", "Aktiv".equals(dto.getStatus()));
            map.put("statusString", dto.getStatus());
            map.put("einheit", dto.getEinheit());
            map.put("menge", dto.getMenge());
            map.put("preis", dto.getPreis());
            map.put("verpackungseinheitId", dto.getVerpackungseinheitId());
            map.put("kategorieId", dto.getKategorieId());
            map.put("iconPfad", dto.getIconPfad());
            ErpTransferJdbc.putMap(map, dto);
            
            // Verpackungseinheit-Bezeichnung laden (wenn vorhanden)
            if (dto.getVerpackungseinheitId() != null && dto.getVerpackungseinheitId() > 0) {
                try {
                    // This is a separate query and transaction for each Gebinde that has a
                    // Verpackungseinheit.
                    VerpackungseinheitDTO ve = DBManager.inTransaction(conn -> verpackungseinheitRepo.findById(conn, dto.getVerpackungseinheitId()));
                    if (ve != null) {
                        map.put("verpackungseinheitBezeichnung", ve.getBezeichnung());
                        map.put("hatVerpackungseinheit", true);
                    } else {
                        // An ID that points to no existing row is reported the same way as having
                        // no Verpackungseinheit.
                        map.put("verpackungseinheitBezeichnung", null);
                        map.put("hatVerpackungseinheit", false);
                    }
                } catch (SQLException e) {
                    // A failed lookup is logged and the Gebinde is still listed, with
                    // hatVerpackungseinheit set to false.
                    logger.logError("Fehler beim Laden der Verpackungseinheit für Gebinde " + dto.getGebindeId(), e);
                    map.put("verpackungseinheitBezeichnung", null);
                    map.put("hatVerpackungseinheit", false);
                }
            } else {
                map.put("verpackungseinheitBezeichnung", null);
                map.put("hatVerpackungseinheit", false);
            }
            
            result.add(map);
        }
        
        return result;
    }
    
    /**
     * Findet zulässige Gebinde über Verarbeitung/Haltbarkeit
     * 
     * @param haltbarkeit Haltbarkeit
     * @return Liste der Gebinde-Bezeichnungen
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     */
    public List<String> findZulaessigeGebindeByVerarbeitung(String haltbarkeit) throws SQLException {
        return DBManager.inTransaction(conn -> gebindeRepo.findZulaessigeGebindeByVerarbeitung(conn, haltbarkeit));
    }
    
    /**
     * Prüft ob bereits Gebinde vorhanden sind
     * 
     * @return true wenn Gebinde vorhanden sind
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     */
    public boolean areGebindeInitialized() throws SQLException {
        return DBManager.inTransaction(conn -> gebindeRepo.areGebindeInitialized(conn));
    }
    
    /**
     * Prüft ob ein Gebinde eine Verpackungseinheit hat
     * 
     * @param gebindeBezeichnung Bezeichnung des Gebindes
     * @return true wenn Verpackungseinheit vorhanden
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     */
    public boolean hatVerpackungseinheit(String gebindeBezeichnung) throws SQLException {
        return DBManager.inTransaction(conn -> gebindeRepo.hatVerpackungseinheit(conn, gebindeBezeichnung));
    }
    
    /**
     * Prüft ob ein Gebinde eine bestimmte Verpackungseinheit hat
     * 
     * @param gebindeBezeichnung Bezeichnung des Gebindes
     * @param verpackungseinheitBezeichnung Bezeichnung der Verpackungseinheit
     * @return true wenn diese Verpackungseinheit vorhanden
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     */
    public boolean hatVerpackungseinheit(String gebindeBezeichnung, String verpackungseinheitBezeichnung) throws SQLException {
        return DBManager.inTransaction(conn -> gebindeRepo.hatVerpackungseinheit(conn, gebindeBezeichnung, verpackungseinheitBezeichnung));
    }
    
    /**
     * Aktualisiert nur den Status eines Gebindes.
     * Dies ist eine spezielle Methode, die nur den Status ändert,
     * ohne Versionierung auszulösen.
     * 
     * @param gebindeId Die ID des Gebindes
     * @param status Der neue Status
     * @throws SQLException Wenn ein Datenbankfehler auftritt
     * @throws IllegalArgumentException Wenn die Geschäftsregeln verletzt werden
     */
    public void aktualisiereStatus(int gebindeId, String status) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        // A null or blank status is rejected before any database access.
        if (status == null || status.trim().isEmpty()) {
            throw new IllegalArgumentException("Status ist erforderlich");
        }

        GebindeDTO existierendes = findById(gebindeId);
        if (existierendes == null) {
            throw new IllegalArgumentException("Gebinde mit ID " + gebindeId + " existiert nicht");
        }
        existierendes.setStatus(status);
        // This goes through the full update validation, so the Bezeichnung, Verpackungseinheit and
        // Kategorie of the stored entry must still pass those checks.
        aktualisiereGebinde(existierendes);
    }

    /**
     * Löscht ein temporäres Gebinde, sofern es nicht verwendet wird.
     *
     * @return Ergebnis des Löschvorgangs aus dem Repository
     */
    public boolean loescheTemporaerIfUnused(int gebindeId) throws SQLException {
        return DBManager.inTransaction(conn -> gebindeRepo.deleteTemporaerIfUnused(conn, gebindeId));
    }

    /**
     * Führt temporäre Gebinde im Ziel-Gebinde {@code zielGebindeId} zusammen.
     *
     * @return Ergebnis des Zusammenführens aus dem Repository
     */
    public int fuehreTemporaereZusammen(int zielGebindeId, List<Integer> quellGebindeIds,
            String ggfNeueBezeichnung) throws SQLException {
        if (quellGebindeIds == null || quellGebindeIds.isEmpty()) {
            throw new IllegalArgumentException("Mindestens zwei Gebinde sind zum Zusammenführen nötig");
        }
        return DBManager.inTransaction(conn -> gebindeRepo.fuehreTemporaereZusammen(
                conn, zielGebindeId, quellGebindeIds, ggfNeueBezeichnung));
    }
}
