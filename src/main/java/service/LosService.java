/*
 * Manages lots (Los/Charge) that belong to productions: lookups, creation and update, status
 * changes with a status history, and audit logging. Most public calls open their own DBManager
 * transaction and pass the connection to LosRepo or ProduktionRepo. Most writes first call
 * AccessControl.requireWriteAccess. They then write the row, a history entry and an AuditLogUtil
 * record inside one transaction. Status moves in two directions: a production's delete or archive
 * state is pushed down to all its lots, and manual markings or reverts write history entries from
 * which a lot's partial status can be recomputed. Static helpers normalise status strings and
 * decide which history entry may be chosen as the target of a manual change.
 */
package service;

import core.AccessControl;
import core.DBManager;
import core.UserManager;
import core.traceability.LosManager;

import dto.LosDTO;
import dto.LosStatusHistorieDTO;
import dto.ProduktionDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import repo.LosRepo;
import repo.ProduktionRepo;

import util.AuditLogUtil;
import util.LogManager;
import util.LosNummerFormat;

/**
 * Service für Los (Charge) Operationen.
 * Enthält die gesamte Business- und Workflow-Logik. repo.LosRepo wird nur für Datenbankzugriffe verwendet.
 */
public class LosService {
    
    /**
     * Shared logger singleton; every info and warning message from this class goes through it.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Immutable list of the statuses a user may pick as the target of a manual change;
     * istManuellWaehlbarerStatus compares against it after trimming and ignoring case, so
     * "gesperrt " also matches.
     */
    public static final List<String> STATUS_FUER_MANUELLE_AENDERUNG =
            List.of("Aktiv", "Rückruf", "Retourniert/Zurückgenommen", "Gesperrt");
    
    /**
     * Repository for lot rows and their status history; each method hands it the open connection
     * of the current transaction.
     */
    private final LosRepo chargeRepo;
    private final ProduktionRepo produktionRepo;
    
    /**
     * Each service instance builds its own repository objects; these are the only state kept
     * between calls.
     */
    public LosService() {
        this.chargeRepo = new LosRepo();
        this.produktionRepo = new ProduktionRepo();
    }
    
    // ========== Public Methoden (auto-managed transactions) ==========
    
    /**
     * Findet einen Los (Charge) anhand der Los-ID
     */
    public LosDTO findById(String losId) throws SQLException {
        // Read-only lookup in its own transaction; the result is null when no lot has this ID,
        // which erstelleLos, aktualisiereCharge and speichereLos rely on.
        return DBManager.inTransaction(conn -> chargeRepo.findById(conn, losId));
    }
    
    /**
     * Findet alle Los (Charge) einer Produktion
     */
    public List<LosDTO> findByProduktion(long prodId) throws SQLException {
        // Returns every lot of the production; several callers in this class only use the first
        // element of the list.
        return DBManager.inTransaction(conn -> chargeRepo.findByProduktion(conn, prodId));
    }
    
    /**
     * Erstellt einen neuen Los (Charge)
     */
    public void erstelleLos(LosDTO dto) throws SQLException {
        // Access is checked before any validation or database read, so a caller without write
        // rights fails even on invalid input.
        AccessControl.requireWriteAccess();
        if (dto == null) {
            throw new IllegalArgumentException("Charge darf nicht null sein");
        }
        if (dto.getLosId() == null || dto.getLosId().trim().isEmpty()) {
            throw new IllegalArgumentException("Charge-ID ist erforderlich");
        }
        if (dto.getProdId() <= 0) {
            throw new IllegalArgumentException("Produktions-ID ist erforderlich");
        }
        
        // Prüfe ob Charge mit dieser ID bereits existiert
        LosDTO existierende = findById(dto.getLosId());
        // findById ran in its own, already finished transaction; the insert below opens a separate
        // one.
        if (existierende != null) {
            throw new IllegalArgumentException("Charge mit ID " + dto.getLosId() + " existiert bereits");
        }
        
        // Prüfe ob Produktion existiert
        ProduktionDTO produktion = DBManager.inTransaction(conn -> produktionRepo.findById(conn, dto.getProdId()));
        // The production lookup also runs in its own transaction; a missing production aborts
        // before anything is written.
        if (produktion == null) {
            throw new IllegalArgumentException("Produktion mit ID " + dto.getProdId() + " existiert nicht");
        }
        
        // Setze Erstellungsdatum falls nicht gesetzt
        if (dto.getErstelltAm() == null) {
            // Defaults the creation time to the current wall-clock time; a value set by the caller
            // is kept and also becomes the date of the initial history entry.
            dto.setErstelltAm(new Timestamp(System.currentTimeMillis()));
        }
        // Setze Status auf "Aktiv" wenn nicht gesetzt (neue Los startet immer als "Aktiv")
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty()) {
            // A blank or whitespace-only status becomes "Aktiv"; the default is written into the
            // caller's DTO, so the caller sees it afterwards.
            dto.setStatus("Aktiv");
        }
        
        // Row insert, initial history entry and audit record share one transaction and are
        // committed together.
        DBManager.inTransactionVoid(conn -> {
            chargeRepo.insert(conn, dto);
            // Must follow the insert and uses the status and creation time defaulted above.
            insertInitialStatusHistorie(conn, dto);
            // LinkedHashMap keeps insertion order, so the audit record lists the fields as
            // Prod_ID, Bemerkung, Status, Erstellt_Am.
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("Prod_ID", String.valueOf(dto.getProdId()));
            fields.put("Bemerkung", AuditLogUtil.auditValue(dto.getBemerkung()));
            fields.put("Status", dto.getStatus());
            fields.put("Erstellt_Am", AuditLogUtil.auditValue(dto.getErstelltAm()));
            AuditLogUtil.logInsertWithFields("Tabelle_Los", dto.getLosId(), fields, dto.getLosId(), "EU-Verordnung (EG) 178/2002 Art. 18");
            logger.logInfo("Charge erstellt: ID " + dto.getLosId() + " mit Status " + dto.getStatus());
        });
    }
    
    /**
     * Aktualisiert einen existierenden Los (Charge)
     */
    public void aktualisiereCharge(LosDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        if (dto == null) {
            throw new IllegalArgumentException("Charge darf nicht null sein");
        }
        if (dto.getLosId() == null || dto.getLosId().trim().isEmpty()) {
            throw new IllegalArgumentException("Charge-ID ist erforderlich für Update");
        }
        
        // Prüfe ob Charge existiert
        LosDTO existierende = findById(dto.getLosId());
        // Only the existence of the ID is checked before the update.
        if (existierende == null) {
            throw new IllegalArgumentException("Charge mit ID " + dto.getLosId() + " existiert nicht");
        }
        
        DBManager.inTransactionVoid(conn -> {
            chargeRepo.update(conn, dto);
            // The audit entry records a generic "aktualisiert" marker for the field "Record"
            // instead of old and new values per field.
            AuditLogUtil.logUpdate("Tabelle_Los", dto.getLosId(), "Record", null, "aktualisiert", null, dto.getLosId(), "EU-Verordnung (EG) 178/2002 Art. 18");
            logger.logInfo("Charge aktualisiert: ID " + dto.getLosId());
        });
    }
    
    /**
     * Löscht einen Los (Charge)
     */
    public void loescheCharge(String losId) throws SQLException {
        AccessControl.requireWriteAccess();
        // Deletes without a prior existence lookup; the audit and log entries are written in the
        // same transaction as the delete.
        DBManager.inTransactionVoid(conn -> {
            chargeRepo.delete(conn, losId);
            AuditLogUtil.logDelete("Tabelle_Los", losId, null, losId, "EU-Verordnung (EG) 178/2002 Art. 18");
            logger.logInfo("Charge gelöscht: ID " + losId);
        });
    }
    
    /**
     * Speichert Charge (erstellt oder aktualisiert je nach Existenz)
     */
    public void speichereLos(LosDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        // Chooses create or update by a prior lookup; the chosen method checks access again and
        // repeats the lookup in its own transaction. A null dto fails here with
        // NullPointerException, before the null check in erstelleLos is reached.
        LosDTO existierende = findById(dto.getLosId());
        if (existierende != null) {
            aktualisiereCharge(dto);
        } else {
            erstelleLos(dto);
        }
    }
    
    /**
     * Prüft ob eine Charge-ID bereits existiert
     */
    public boolean existiertLosId(String losId) throws SQLException {
        // Existence test is delegated to the repository in a read-only transaction.
        return DBManager.inTransaction(conn -> chargeRepo.existiertLosId(conn, losId));
    }
    
    /**
     * Findet die Charge-ID für einen Auftrag
     */
    public String findLosIdByAuftrag(int auftragId) throws SQLException {
        return DBManager.inTransaction(conn -> chargeRepo.findLosIdByAuftrag(conn, auftragId));
    }
    
    /**
     * Findet die Charge-ID für eine Produktion
     */
    public String findLosIdByProduktion(int prodId) throws SQLException {
        return DBManager.inTransaction(conn -> chargeRepo.findLosIdByProduktion(conn, prodId));
    }
    
    /**
     * Prüft ob für einen Auftrag bereits eine Charge existiert
     */
    public boolean existiertLosFuerAuftrag(int auftragId) throws SQLException {
        return DBManager.inTransaction(conn -> chargeRepo.existiertLosFuerAuftrag(conn, auftragId));
    }
    
    /**
     * Zählt wie viele Produktionen noch keine Charge-ID haben
     */
    public int zaehleProduktionenOhneLos() throws SQLException {
        return DBManager.inTransaction(conn -> chargeRepo.zaehleProduktionenOhneLos(conn));
    }
    
    /**
     * Speichert eine Charge für eine Produktion (erstellt oder aktualisiert).
     */
    public boolean speichereLosFuerProduktion(int prodId, String losId) throws SQLException {
        AccessControl.requireWriteAccess();
        // Both arguments are validated before any transaction is opened.
        if (losId == null || losId.trim().isEmpty()) {
            throw new IllegalArgumentException("Charge-ID ist erforderlich");
        }
        if (prodId <= 0) {
            throw new IllegalArgumentException("Produktions-ID ist erforderlich");
        }
        
        // The conflict check, the lookup and the insert or update all run in one transaction, and
        // the lambda's boolean becomes the method's result.
        return DBManager.inTransaction(conn -> {
            // Prüfe ob Charge-ID bereits für eine andere Produktion existiert
            LosDTO existierendeMitChargeId = chargeRepo.findById(conn, losId);
            // Returns false, writing nothing, when the ID already belongs to another production;
            // an ID already held by this same production passes. Example: losId held by production
            // 7 and prodId 9 gives false.
            if (existierendeMitChargeId != null && existierendeMitChargeId.getProdId() != prodId) {
                logger.logWarning("Charge-ID " + losId + " wird bereits für Produktion " + existierendeMitChargeId.getProdId() + " verwendet");
                return false;
            }
            
            // Prüfe ob bereits eine Charge für diese Produktion existiert
            List<LosDTO> existierendeChargen = chargeRepo.findByProduktion(conn, prodId);
            // Only the first lot of the production is considered when several exist.
            LosDTO existierende = !existierendeChargen.isEmpty() ? existierendeChargen.get(0) : null;
            
            // The update keeps the production, remark and status of the existing lot, using
            // "Aktiv" when that status is null. It takes the given losId and the current time as
            // the last constructor argument.
            if (existierende != null) {
                // Aktualisiere existierende Charge
                // Status bleibt erhalten (wird nicht automatisch geändert)
                LosDTO updateDto = new LosDTO(losId, existierende.getProdId(),
                    existierende.getBemerkung(),
                    existierende.getStatus() != null ? existierende.getStatus() : "Aktiv",
                    new Timestamp(System.currentTimeMillis()));
                chargeRepo.update(conn, updateDto);
                AuditLogUtil.logUpdate("Tabelle_Los", losId, "Record", null, "aktualisiert", null, losId, "EU-Verordnung (EG) 178/2002 Art. 18");
                logger.logInfo("Charge-ID " + losId + " für Produktion " + prodId + " aktualisiert");
            } else {
                // Erstelle neue Charge mit Status "Aktiv"
                LosDTO dto = new LosDTO(losId, prodId, null, new Timestamp(System.currentTimeMillis()));
                // insertInitialStatusHistorie uses "Aktiv" when this DTO has no status, matching
                // the "Aktiv" written to the audit fields below.
                chargeRepo.insert(conn, dto);
                insertInitialStatusHistorie(conn, dto);
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("Prod_ID", String.valueOf(prodId));
                fields.put("Status", "Aktiv");
                fields.put("Erstellt_Am", AuditLogUtil.auditValue(dto.getErstelltAm()));
                AuditLogUtil.logInsertWithFields("Tabelle_Los", losId, fields, losId, "EU-Verordnung (EG) 178/2002 Art. 18");
                logger.logInfo("Charge-ID " + losId + " für Produktion " + prodId + " erstellt mit Status Aktiv");
            }
            
            // true means a lot was either created or updated.
            return true;
        });
    }
    
    /**
     * Speichert eine Charge für einen Auftrag (erstellt oder aktualisiert)
     */
    public boolean speichereLosFuerAuftrag(int auftragId, String losId) throws SQLException {
        AccessControl.requireWriteAccess();
        // Finde Produktion für Auftrag
        List<ProduktionDTO> produktionen = DBManager.inTransaction(conn -> produktionRepo.findByAuftrag(conn, auftragId));
        if (produktionen.isEmpty()) {
            logger.logWarning("Keine Produktion für Auftrag " + auftragId + " gefunden");
            return false;
        }
        
        // Only the first production of the order is used; its long ID is narrowed to int, which
        // keeps only the low 32 bits.
        long prodId = produktionen.get(0).getProdId();
        return speichereLosFuerProduktion((int) prodId, losId);
    }
    
    /**
     * Ermittelt die nächste verfügbare Los-Nummer basierend auf dem Produktionsdatum
     */
    public int ermittleNaechsteVerfuegbareLosNummer(LocalDate produktionsdatum) throws SQLException {
        // The number format is fetched before the transaction and passed to the repository, which
        // returns the highest running number for that format and date.
        LosNummerFormat format = LosNummerFormat.aktuell();
        return DBManager.inTransaction(conn -> {
            int max = chargeRepo.findeHoechsteLfdNummer(conn, format, produktionsdatum);
            // The next number is the maximum plus one: a maximum of 4 gives 5, and a maximum of 0
            // gives 1.
            return max + 1;
        });
    }
    
    /**
     * Ermittelt die nächste verfügbare Charge-Nummer (Format "CH-YYYY-DDD-n") für Jahr und Tag im Jahr
     */
    public int ermittleNaechsteVerfuegbareChargeNummer(int jahr, int tagImJahr) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // %04d and %03d zero-pad the year and the day, and %% becomes a literal %, so year 5
            // and day 42 give "CH-0005-042-%".
            String pattern = String.format("CH-%04d-%03d-%%", jahr, tagImJahr);
            String letzteChargeId = chargeRepo.findeLetzteLosIdFuerDatum(conn, pattern);
            
            int naechsteNummer;
            // The prefix "CH-YYYY-DDD-" is exactly 12 characters, so substring(12) keeps the
            // running number; a null ID or one shorter than 12 characters starts again at 1.
            if (letzteChargeId != null && letzteChargeId.length() >= 12) {
                String nummerTeil = letzteChargeId.substring(12); // Nach "CH-YYYY-DDD-"
                try {
                    // Example: a last ID of "CH-0005-042-7" gives "7", so the next number is 8; a
                    // non-numeric suffix such as "7a" falls back to 1.
                    int letzteNummer = Integer.parseInt(nummerTeil);
                    naechsteNummer = letzteNummer + 1;
                } catch (NumberFormatException e) {
                    logger.logWarning("Konnte Nummer aus Charge-ID " + letzteChargeId + " extrahieren, verwende 1");
                    naechsteNummer = 1;
                }
            } else {
                naechsteNummer = 1;
            }
            
            return naechsteNummer;
        });
    }
    
    /**
     * Setzt das Erstellungsdatum einer Charge
     */
    public boolean setzeErstellungsdatum(String losId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // Audit and info log are written only when the repository reports success; this method
            // does not call requireWriteAccess.
            boolean success = chargeRepo.setzeErstellungsdatum(conn, losId);
            if (success) {
                AuditLogUtil.logUpdate("Tabelle_Los", losId, "Erstellt_am", null, "gesetzt", null, losId, null);
                logger.logInfo("Erstellungsdatum für Charge " + losId + " gesetzt");
            }
            return success;
        });
    }
    
    // ========== Business Logic Methods ==========
    
    /**
     * Aktualisiert den Chargen-Status basierend auf dem Produktions-Status.
     * Ein Update des Produktions-Status wird automatisch in den Chargen-Status übertragen.
     * Prüft DeleteStatus und Archiviert_Am der Produktion.
     * 
     * @param prodId Produktions-ID
     */
    public void aktualisiereChargeStatusNachProduktion(long prodId) throws SQLException {
        // The whole recomputation runs in one transaction; the lambda returns null only because
        // inTransaction expects a value.
        DBManager.inTransaction(conn -> {
            // Lade Produktion
            ProduktionDTO produktion = produktionRepo.findById(conn, prodId);
            if (produktion == null) {
                logger.logWarning("Produktion " + prodId + " nicht gefunden - kann Charge-Status nicht aktualisieren");
                // A missing production is logged and ends the method without an exception.
                return null;
            }
            
            // Bestimme neuen Chargen-Status basierend auf Produktions-Status
            // Priorität: DeleteStatus > Archiviert_Am
            String deleteStatus = produktion.getDeleteStatus();
            String neuerChargeStatus;
            // "deleted" takes precedence over an archive date, so a production that is both
            // deleted and archived yields "Gelöscht". The comparisons are exact and
            // case-sensitive, so "Deleted" falls through to "Aktiv".
            if ("deleted".equals(deleteStatus)) {
                neuerChargeStatus = "Gelöscht";
            } else if (produktion.getArchiviertAm() != null || "archived".equals(deleteStatus)) {
                neuerChargeStatus = "Archiviert";
            } else if (deleteStatus == null || deleteStatus.trim().isEmpty() || "active".equals(deleteStatus)) {
                neuerChargeStatus = "Aktiv";
            } else {
                // Für alle anderen Status wird die Charge aktiv belassen.
                neuerChargeStatus = "Aktiv";
            }
            
            // Aktualisiere alle Chargen dieser Produktion
            List<LosDTO> chargen = chargeRepo.findByProduktion(conn, prodId);
            for (LosDTO charge : chargen) {
                // Lots already in the target status are skipped, so repeated calls write no
                // updates and no audit entries.
                if (!neuerChargeStatus.equals(charge.getStatus())) {
                    String alterStatus = charge.getStatus();
                    charge.setStatus(neuerChargeStatus);
                    chargeRepo.update(conn, charge);
                    // The audit reason embeds the raw DeleteStatus, which is printed as "null"
                    // when the production has none.
                    AuditLogUtil.logUpdate("Tabelle_Los", charge.getLosId(), "Status", alterStatus, neuerChargeStatus, 
                        "Produktion DeleteStatus: " + deleteStatus, charge.getLosId(), null);
                    logger.logInfo("Charge-Status aktualisiert: " + charge.getLosId() + 
                        " -> " + neuerChargeStatus + " (Produktion " + prodId + " DeleteStatus: " + deleteStatus + ")");
                }
            }
            return null;
        });
    }
    
    /**
     * Markiert eine Charge als Ganzes mit einem Fehler-Status (ohne Grund).
     * 
     * Parameter:
     * - neuerStatus: "Retourniert/Zurückgenommen", "Gesperrt" oder "Rückruf"
     * - ursache: Ursache der Markierung
     * - begruendung: Freitext mit zusätzlichen Informationen
     * - datum: Datum der Retoure/Rückruf oder Sperre
     * - userId: optionale User-ID
     */
    public void markiereChargeAlsFehlerhaft(String losId, String neuerStatus, String ursache, 
                                           String begruendung, java.sql.Timestamp datum, String userId) throws SQLException {
        markiereChargeMitStatus(losId, neuerStatus, null, ursache, begruendung, datum, userId, null);
    }
    
    /**
     * Erweiterte Methode zum Markieren von Chargen mit erweiterten Statuswerten.
     * Bei betroffenen Positionen wird die Charge als "Teilweise zurückgenommen" bzw.
     * "Teilweise gesperrt" markiert.
     * 
     * @param losId Charge-ID
     * @param neuerStatus Neuer Status: "Retourniert/Zurückgenommen", "Gesperrt", "Rückruf"
     * @param grund Grund: "Verdorben", "Fehlerhaft" oder null
     * @param ursache Ursache der Markierung
     * @param begruendung Freitext-Begründung
     * @param datum Datum (Retouren/Rückruf oder Sperre)
     * @param userId Benutzer-ID
     * @param betroffenePositionen Liste von Produktionspositions-IDs (optional - bei null oder leer wird Charge als Ganzes markiert)
     */
    public void markiereChargeMitStatus(String losId, String neuerStatus, String grund, 
                                      String ursache, String begruendung, java.sql.Timestamp datum, String userId,
                                      List<Long> betroffenePositionen) throws SQLException {
        // Access and all argument checks run before the transaction, so invalid input never
        // reaches the database.
        AccessControl.requireWriteAccess();
        if (losId == null || losId.trim().isEmpty()) {
            throw new IllegalArgumentException("Charge-ID ist erforderlich");
        }
        if (neuerStatus == null || neuerStatus.trim().isEmpty()) {
            throw new IllegalArgumentException("Neuer Status ist erforderlich");
        }

        // Validiere neuen Status (Basis-Status)
        String[] erlaubteBasisStatus = {"Retourniert/Zurückgenommen", "Gesperrt", "Rückruf"};
        boolean statusErlaubt = false;
        for (String status : erlaubteBasisStatus) {
            if (status.equals(neuerStatus)) {
                statusErlaubt = true;
                break;
            }
        }
        if (!statusErlaubt) {
            throw new IllegalArgumentException("Neuer Status muss einem der erlaubten Werte entsprechen: " + 
                String.join(", ", erlaubteBasisStatus));
        }

        // Validiere Grund, falls vorhanden
        if (grund != null && !grund.trim().isEmpty()) {
            String[] erlaubteGruende = {"Verdorben", "Fehlerhaft"};
            boolean grundErlaubt = false;
            for (String g : erlaubteGruende) {
                if (g.equals(grund)) {
                    grundErlaubt = true;
                    break;
                }
            }
            if (!grundErlaubt) {
                throw new IllegalArgumentException("Grund muss einem der erlaubten Werte entsprechen: " + 
                    String.join(", ", erlaubteGruende));
            }
        }

        // Lot lookup, status update, audit and history rows share this transaction; the exception
        // for a missing lot is thrown from inside it.
        DBManager.inTransaction(conn -> {
            LosDTO charge = chargeRepo.findById(conn, losId);
            if (charge == null) {
                throw new IllegalArgumentException("Charge mit ID " + losId + " existiert nicht");
            }

            boolean teilweiseBetroffen = betroffenePositionen != null && !betroffenePositionen.isEmpty();
            // A partial marking changes only the lot's own status. Example: "Gesperrt" with
            // positions [4, 9] sets the lot to "Teilweise gesperrt", while both history rows below
            // keep the base status "Gesperrt".
            String chargeStatus = teilweiseBetroffen ? mapToPartialChargeStatus(neuerStatus) : neuerStatus;
            String alterStatus = charge.getStatus();
            charge.setStatus(chargeStatus);
            // grund is overwritten even when it is null, which clears any earlier reason.
            charge.setGrund(grund);
            chargeRepo.update(conn, charge);
            AuditLogUtil.logUpdate("Tabelle_Los", losId, "Status", alterStatus, chargeStatus, begruendung, losId, null);

            // A missing datum defaults to the current time, and only for the history rows; the lot
            // row gets no date from it.
            java.sql.Timestamp historieDatum = datum != null ? datum : new java.sql.Timestamp(System.currentTimeMillis());
            if (teilweiseBetroffen) {
                // Writes one history entry per listed position, each keyed by the lot's production
                // ID rather than the lot ID; duplicate IDs in the list produce duplicate rows.
                for (Long produktionspositionId : betroffenePositionen) {
                    LosStatusHistorieDTO historieDto = new LosStatusHistorieDTO(
                        charge.getProdId(), neuerStatus, grund, ursache, begruendung, historieDatum, userId, produktionspositionId);
                    chargeRepo.insertStatusHistorie(conn, historieDto, null);
                }
                logger.logInfo("Charge " + losId + " als " + chargeStatus + 
                    (grund != null ? " (" + grund + ")" : "") + " markiert; " +
                    betroffenePositionen.size() + " Position(en) als " + neuerStatus +
                    ". Ursache: " + ursache);
            } else {
                // A null position marks the entry as applying to the whole lot.
                LosStatusHistorieDTO historieDto = new LosStatusHistorieDTO(
                    charge.getProdId(), neuerStatus, grund, ursache, begruendung, historieDatum, userId, null);
                chargeRepo.insertStatusHistorie(conn, historieDto, null);
                logger.logInfo("Charge " + losId + " als " + neuerStatus + 
                    (grund != null ? " (" + grund + ")" : "") + " markiert (ganze Charge). " +
                    "Ursache: " + ursache + ", Begründung: " + begruendung);
            }
            return null;
        });
    }

    /** Mappt Basis-Status auf Chargen-Status bei Teilbuchung */
    private String mapToPartialChargeStatus(String basisStatus) {
        // Uses an exact, case-sensitive comparison; "Rückruf" and any other value come back
        // unchanged, so a partial recall leaves the lot at "Rückruf".
        if ("Retourniert/Zurückgenommen".equals(basisStatus)) {
            return "Teilweise zurückgenommen";
        }
        if ("Gesperrt".equals(basisStatus)) {
            return "Teilweise gesperrt";
        }
        return basisStatus; // Rückruf etc. bleiben gleich
    }

    /** Prüft welche Produktionspositionen einer Charge bereits retourniert sind */
    public Set<Long> findRueckgenommenePositionIds(String losId) throws SQLException {
        Set<Long> rueckgenommen = new HashSet<>();
        // History is loaded through the lot's production, so it holds the entries for every lot of
        // that production; an unknown losId gives an empty list and an empty set.
        List<LosStatusHistorieDTO> historie = findStatusHistorieByProdIdFromLos(losId);
        Set<Long> bereitsVerarbeitet = new HashSet<>();
        for (LosStatusHistorieDTO e : historie) {
            Long posId = e.getProduktionspositionId();
            // Only the first entry per position in the repository's order counts. Example: if
            // position 3 has "Aktiv" first and "Retourniert/Zurückgenommen" later, position 3 is
            // not included.
            if (posId == null || bereitsVerarbeitet.contains(posId)) continue;
            bereitsVerarbeitet.add(posId);
            String status = e.getStatus();
            if (status != null && ("Retourniert/Zurückgenommen".equals(status) || "Teilweise zurückgenommen".equals(status))) {
                rueckgenommen.add(posId);
            }
        }
        return rueckgenommen;
    }

    /**
     * Findet die Status-Historie für eine Charge
     */
    public List<LosStatusHistorieDTO> findStatusHistorieByCharge(String losId) throws SQLException {
        // Resolves the lot first and then reads the history, in two separate transactions.
        return findStatusHistorieByProdIdFromLos(losId);
    }

    /**
     * Findet die Status-Historie anhand der Produktions-ID.
     */
    public List<LosStatusHistorieDTO> findStatusHistorieByProdId(long prodId) throws SQLException {
        // Reads directly by production ID in one transaction.
        return DBManager.inTransaction(conn -> chargeRepo.findStatusHistorieByProdId(conn, prodId));
    }

    private List<LosStatusHistorieDTO> findStatusHistorieByProdIdFromLos(String losId) throws SQLException {
        // The lot lookup and the history read run in separate transactions; a missing lot gives an
        // immutable empty list.
        LosDTO los = findById(losId);
        if (los == null) {
            return List.of();
        }
        return findStatusHistorieByProdId(los.getProdId());
    }

    private void insertInitialStatusHistorie(Connection conn, LosDTO dto) throws SQLException {
        // Writes nothing for a null DTO or a blank lot ID.
        if (dto == null || dto.getLosId() == null || dto.getLosId().isBlank()) {
            return;
        }
        // Passing null lets UserManager pick the current user or the system user.
        String userId = UserManager.resolveUserIdOrSystem(null);
        // Uses the lot's creation time so the initial entry is dated to creation; the current time
        // is used when none is set.
        java.sql.Timestamp datum = dto.getErstelltAm() != null ? dto.getErstelltAm() : new java.sql.Timestamp(System.currentTimeMillis());
        // The entry is tagged with grund "Initialstatus" and begruendung "Initialer Los-Status"
        // and has no position, so it applies to the whole lot.
        LosStatusHistorieDTO historie = new LosStatusHistorieDTO(
            dto.getProdId(),
            (dto.getStatus() != null && !dto.getStatus().isBlank()) ? dto.getStatus() : "Aktiv",
            "Initialstatus",
            null,
            "Initialer Los-Status",
            datum,
            userId,
            null
        );
        chargeRepo.insertStatusHistorie(conn, historie, null);
    }

    /**
     * Stellt sicher, dass die anzuzeigende Status-Historie einen Initialstatus-Eintrag enthält.
     * Fehlt ein solcher Eintrag, wird einer synthetisch ergänzt.
     */
    public static List<LosStatusHistorieDTO> ensureInitialisierungsAnzeigeEintrag(List<LosStatusHistorieDTO> eintraege, LosDTO charge) {
        // Delegates with the lot's own ID as the fallback; a null charge gives a null fallback.
        String losId = charge != null ? charge.getLosId() : null;
        return ensureInitialisierungsAnzeigeEintrag(eintraege, charge, losId);
    }

    /**
     * Variante mit zusätzlicher Fallback-Los-ID (wird derzeit nicht ausgewertet).
     */
    public static List<LosStatusHistorieDTO> ensureInitialisierungsAnzeigeEintrag(
            List<LosStatusHistorieDTO> eintraege,
            LosDTO charge,
            String losIdFallback) {
        // Works on a new list, so the caller's list is not changed; a null list is treated as
        // empty.
        List<LosStatusHistorieDTO> result = new ArrayList<>();
        if (eintraege != null) {
            result.addAll(eintraege);
        }
        // If any entry already counts as an initial entry, the copy is returned without additions.
        if (enthaeltInitialisierungsEintrag(result)) {
            return result;
        }
        // The synthetic entry is appended last and has no history ID. When charge is null it gets
        // production ID 0 and a null date. It is attributed to the current user or the system
        // user.
        LosStatusHistorieDTO initial = new LosStatusHistorieDTO();
        initial.setProdId(charge != null ? charge.getProdId() : 0L);
        initial.setStatus("Aktiv");
        initial.setGrund("Initialstatus");
        initial.setBegruendung("Initialer Los-Status");
        initial.setDatum(charge != null ? charge.getErstelltAm() : null);
        initial.setUserId(UserManager.resolveUserIdOrSystem(null));
        result.add(initial);
        return result;
    }

    private static boolean enthaeltInitialisierungsEintrag(List<LosStatusHistorieDTO> eintraege) {
        if (eintraege == null) {
            return false;
        }
        // An entry counts as initial when grund is "Initialstatus" or begruendung is "Initialer
        // Charge-Status", both trimmed and compared ignoring case; null entries are skipped.
        for (LosStatusHistorieDTO eintrag : eintraege) {
            if (eintrag == null) {
                continue;
            }
            String grund = eintrag.getGrund();
            if (grund != null && "Initialstatus".equalsIgnoreCase(grund.trim())) {
                return true;
            }
            String begruendung = eintrag.getBegruendung();
            if (begruendung != null && "Initialer Charge-Status".equalsIgnoreCase(begruendung.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Setzt den Status eines Historien-Eintrags (ganze Charge oder einzelne Position) auf den Status
     * eines gewählten Historien-Eintrags zurück.
     *
     * @return der neu gesetzte Status oder null, wenn nichts geändert wurde
     */
    public String revertiereRuecknahmeOderSperre(LosStatusHistorieDTO eintrag, LosStatusHistorieDTO zielEintrag,
                                                 String userId) throws SQLException {
        AccessControl.requireWriteAccess();
        // Returns null, before the target is checked, for an entry with no history ID or a
        // non-positive production ID.
        if (eintrag == null || eintrag.getHistorieId() == null || eintrag.getProdId() <= 0) {
            return null;
        }
        if (zielEintrag == null) {
            throw new IllegalArgumentException("Es muss ein Status aus der Historie gewählt werden.");
        }
        String status = eintrag.getStatus();
        // Entries already at "Aktiv" or "Initialstatus" (trimmed, any case) cannot be changed and
        // also return null.
        if (status == null || "Aktiv".equalsIgnoreCase(status.trim()) || "Initialstatus".equalsIgnoreCase(status.trim())) {
            return null;
        }

        long prodId = eintrag.getProdId();
        Long posId = eintrag.getProduktionspositionId();
        // Nimmt den gesetzten Status aus dem Lambda auf
        String[] zielStatusHolder = new String[1];
        DBManager.inTransaction(conn -> {
            // Validation runs inside the transaction and aborts it with an exception before
            // anything is written.
            if (!istGueltigerZielStatusFuerAenderung(eintrag, zielEintrag)) {
                throw new IllegalArgumentException("Der gewählte Status ist ungültig oder entspricht dem aktuellen Status.");
            }
            // The first lot of the production is used; without any lot nothing is written, the
            // holder stays empty and the method returns null.
            LosDTO charge = chargeRepo.findByProduktion(conn, prodId).stream().findFirst().orElse(null);
            if (charge == null) {
                return null;
            }
            // Example: a target entry with status "Initialstatus" and grund "Initialstatus" gives
            // status "Aktiv" and grund null. A target with "Gesperrt" and grund " Fehlerhaft "
            // gives "Gesperrt" and "Fehlerhaft".
            String zielStatus = zielStatusAusHistorie(zielEintrag);
            String zielGrund = grundFuerStatusAenderung(zielEintrag.getGrund(), zielStatus);
            String zielUrsache = zielEintrag.getUrsache();
            zielStatusHolder[0] = zielStatus;
            Timestamp jetzt = new Timestamp(System.currentTimeMillis());
            LosStatusHistorieDTO revertDto = new LosStatusHistorieDTO(
                prodId, zielStatus, zielGrund, zielUrsache, "Status geändert", jetzt,
                UserManager.resolveUserIdOrSystem(userId), posId);

            // No position means the entry concerned the whole lot, so the lot row is updated
            // directly and the history entry is added afterwards.
            if (posId == null) {
                // Ganze Charge: Status direkt setzen
                String alterStatus = charge.getStatus();
                charge.setStatus(zielStatus);
                charge.setGrund("Aktiv".equalsIgnoreCase(zielStatus) ? null : zielGrund);
                chargeRepo.update(conn, charge);
                AuditLogUtil.logUpdate("Tabelle_Los", charge.getLosId(), "Status", alterStatus, zielStatus,
                    "Status geändert", charge.getLosId(), null);
                chargeRepo.insertStatusHistorie(conn, revertDto, null);
                logger.logInfo("Los " + charge.getLosId() + ": Status auf " + zielStatus + " geändert");
            } else {
                // Einzelne Position: Chargen-Status aus der Historie neu berechnen
                chargeRepo.insertStatusHistorie(conn, revertDto, null);
                // The history entry is inserted first so that the recomputation reads it. Whether
                // it counts as the position's first entry depends on the order the repository
                // returns.
                aktualisiereChargeStatusAusHistorie(conn, charge.getLosId(), prodId);
                logger.logInfo("Los " + charge.getLosId() + ": Position " + posId + " auf " + zielStatus + " geändert");
            }
            return null;
        });
        // Null here means no lot existed for the production, so nothing was changed.
        return zielStatusHolder[0];
    }

    private static boolean istGueltigerZielStatusFuerAenderung(LosStatusHistorieDTO aktuell, LosStatusHistorieDTO ziel) {
        if (aktuell == null || ziel == null) {
            return false;
        }
        // The target must belong to the same production and, via Objects.equals, the same
        // position; two null positions match.
        if (aktuell.getProdId() != ziel.getProdId()) {
            return false;
        }
        if (!Objects.equals(aktuell.getProduktionspositionId(), ziel.getProduktionspositionId())) {
            return false;
        }
        String aktKey = statusSchluessel(aktuell.getStatus());
        String zielStatus = zielStatusAusHistorie(ziel);
        String zielKey = statusSchluessel(zielStatus);
        // Example: current "Gesperrt" and target "gesperrt" are equal ignoring case and are
        // rejected. Current "Initialstatus" and target "Aktiv" both normalise to "Aktiv" and are
        // rejected as well.
        if (aktKey.equalsIgnoreCase(zielKey)) {
            return false;
        }
        // As the last check, the target must be one of STATUS_FUER_MANUELLE_AENDERUNG.
        return istManuellWaehlbarerStatus(zielStatus);
    }

    private static boolean istManuellWaehlbarerStatus(String status) {
        // A null or blank status never qualifies.
        if (status == null || status.isBlank()) {
            return false;
        }
        for (String erlaubt : STATUS_FUER_MANUELLE_AENDERUNG) {
            if (erlaubt.equalsIgnoreCase(status.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Normalisiert einen Status für Vergleiche ("Initialstatus" zählt als "Aktiv") */
    private static String statusSchluessel(String status) {
        // Blank input maps to "", which matches no real status key.
        if (status == null || status.isBlank()) {
            return "";
        }
        String normalized = status.trim();
        if ("Initialstatus".equalsIgnoreCase(normalized)) {
            return "Aktiv";
        }
        return normalized;
    }

    private static String zielStatusAusHistorie(LosStatusHistorieDTO vorheriger) {
        // A missing or blank status counts as "Aktiv"; "Initialstatus" and any casing of "Aktiv"
        // are returned in the spelling "Aktiv".
        if (vorheriger == null || vorheriger.getStatus() == null || vorheriger.getStatus().isBlank()) {
            return "Aktiv";
        }
        String s = vorheriger.getStatus().trim();
        if ("Initialstatus".equalsIgnoreCase(s) || "Aktiv".equalsIgnoreCase(s)) {
            return "Aktiv";
        }
        return s;
    }

    private static String grundFuerStatusAenderung(String grund, String zielStatus) {
        // Returns null when the reason is empty or "Initialstatus", or when the lot goes back to
        // "Aktiv"; otherwise it returns the trimmed reason.
        if (grund == null || grund.isBlank()) {
            return null;
        }
        String normalized = grund.trim();
        if ("Initialstatus".equalsIgnoreCase(normalized)) {
            return null;
        }
        if ("Aktiv".equalsIgnoreCase(zielStatus)) {
            return null;
        }
        return normalized;
    }

    /**
     * Berechnet den Chargen-Status aus dem jeweils ersten Historien-Eintrag je Produktionsposition neu.
     */
    private void aktualisiereChargeStatusAusHistorie(Connection conn, String losId, long prodId) throws SQLException {
        List<LosStatusHistorieDTO> historie = chargeRepo.findStatusHistorieByProdId(conn, prodId);
        // LinkedHashMap keeps the order in which positions first appear, and the containsKey check
        // keeps only each position's first entry; whole-lot entries without a position are
        // skipped.
        Map<Long, String> posStatus = new LinkedHashMap<>();
        for (LosStatusHistorieDTO e : historie) {
            Long pid = e.getProduktionspositionId();
            if (pid == null || posStatus.containsKey(pid)) continue;
            posStatus.put(pid, e.getStatus());
        }
        boolean alleAktiv = true;
        String teilStatus = null;
        // The loop stops at the first non-active position, so only that position decides the
        // partial status; later positions are not examined.
        for (String s : posStatus.values()) {
            if (s == null || "Aktiv".equalsIgnoreCase(s.trim())) continue;
            alleAktiv = false;
            // Matching uses substrings with either capitalisation of the first letter, so both
            // "Retourniert/Zurückgenommen" and "Teilweise zurückgenommen" map to "Teilweise
            // zurückgenommen".
            if (s.contains("Zurückgenommen") || s.contains("zurückgenommen")) {
                teilStatus = "Teilweise zurückgenommen";
            } else if (s.contains("Gesperrt") || s.contains("gesperrt")) {
                teilStatus = "Teilweise gesperrt";
            }
            break;
        }
        // The lot is read again by ID on the same connection; if it no longer exists, nothing is
        // updated.
        LosDTO charge = chargeRepo.findById(conn, losId);
        if (charge != null) {
            String alterStatus = charge.getStatus();
            // Any other non-active value, such as "Rückruf", leads to "Teilweise gesperrt". With
            // no non-active positions, or no positions at all, the lot becomes "Aktiv" and its
            // grund is cleared.
            charge.setStatus(alleAktiv ? "Aktiv" : (teilStatus != null ? teilStatus : "Teilweise gesperrt"));
            charge.setGrund(alleAktiv ? null : charge.getGrund());
            chargeRepo.update(conn, charge);
            // The status is written and audited on every call, even when the old and new values
            // are equal.
            AuditLogUtil.logUpdate("Tabelle_Los", losId, "Status", alterStatus, charge.getStatus(),
                "Aus Historie berechnet", losId, null);
        }
    }
    
    // ========== Alias-Methoden ==========
    
    /**
     * Alias für findLosIdByAuftrag
     */
    public String findChargeIdByAuftrag(int auftragId) throws SQLException {
        // Each alias delegates unchanged to the method with the Los name, including its
        // transaction and access behaviour.
        return findLosIdByAuftrag(auftragId);
    }
    
    /**
     * Alias für findLosIdByProduktion
     */
    public String findChargeIdByProduktion(int prodId) throws SQLException {
        return findLosIdByProduktion(prodId);
    }
    
    /**
     * Alias für existiertLosFuerAuftrag
     */
    public boolean existiertChargeFuerAuftrag(int auftragId) throws SQLException {
        return existiertLosFuerAuftrag(auftragId);
    }
    
    /**
     * Alias für existiertLosId
     */
    public boolean existiertChargeId(String losId) throws SQLException {
        return existiertLosId(losId);
    }
    
    /**
     * Alias für zaehleProduktionenOhneLos
     */
    public int zaehleProduktionenOhneCharge() throws SQLException {
        return zaehleProduktionenOhneLos();
    }
    
    /**
     * Alias für speichereLosFuerAuftrag
     */
    public boolean speichereChargeFuerAuftrag(int auftragId, String losId) throws SQLException {
        return speichereLosFuerAuftrag(auftragId, losId);
    }
    
    /**
     * Alias für speichereLosFuerProduktion
     */
    public boolean speichereChargeFuerProduktion(int prodId, String losId) throws SQLException {
        return speichereLosFuerProduktion(prodId, losId);
    }
    
    /**
     * Orchestriert den Post-Produktion-Workflow inklusive Traceability nach dem Speichern.
     */
    public void nachProduktionSpeichern(long prodId, int auftragId, boolean neuErstellt, boolean autoMengeEnabled) {
        // Write access is checked here, and the production ID is narrowed to int for LosManager;
        // this method declares no SQLException.
        AccessControl.requireWriteAccess();
        LosManager.applyPostProduktionTraceability((int) prodId, auftragId, neuErstellt, autoMengeEnabled);
    }
    
    // ========== Helper Methods ==========
    
    /**
     * Liefert alle Produktionen ohne Los-Zuordnung.
     */
    public List<Map<String, Object>> findeProduktionenOhneLos() throws SQLException {
        // A new ProduktionService is created on each call; the query uses none of this service's
        // repositories.
        return new ProduktionService().findeProduktionenOhneCharge();
    }
}
