/*
 * Coordinates reads and writes of Auftrag records by running repository calls inside
 * DBManager.inTransaction and adding validation, default values, audit entries and log lines
 * around them. Every mutating method except setzeDiscontinuedAufActive first calls
 * AccessControl.requireWriteAccess and then checks its ids before any transaction is opened.
 * Creating a position, changing its status or restoring it calls
 * HauptauftragService.korrigiereStatus on the same Connection, so the parent correction runs in
 * the same transaction as the change. Methods ending in InTransaktion work on a Connection
 * supplied by the caller, so they can be part of a larger unit of work. The other public methods
 * open their own transaction. Batch lookups return an empty map without touching the database when
 * given a null or empty id list.
 */
package service;

import core.AccessControl;
import core.Config;
import core.DBManager;

import dto.AuftragDTO;
import dto.HauptauftragDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.AuftragStatus;

import repo.AuftragRepo;
import repo.HauptauftragRepo;
import repo.HerkunftRepo;
import repo.ProduktionRepo;

import util.AuditLogUtil;
import util.LogManager;

/**
 * Business-Logik für Aufträge und Auftragspositionen.
 * 
 * Funktionen:
 * - Auftragserstellung und -verwaltung
 * - Archivierung, Löschstatus und Wiederherstellung
 * - Bemerkungen-Management
 */
public class AuftragService {

    /**
     * One logger is shared by the whole class. Each write method uses it to emit an info line
     * after its repository call succeeds inside the transaction.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * The repositories are created once per AuftragService instance. Every method passes them the
     * Connection of the current transaction explicitly.
     */
    private final AuftragRepo auftragRepo = new AuftragRepo();
    private final HauptauftragRepo hauptauftragRepo = new HauptauftragRepo();
    /**
     * Within this class it is used only to recompute a Hauptauftrag's status after a position is
     * inserted, changes status or is restored.
     */
    private final HauptauftragService hauptauftragService = new HauptauftragService();
    private final HerkunftRepo herkunftRepo = new HerkunftRepo();
    private final ProduktionRepo produktionRepo = new ProduktionRepo();

    // ============= LESE-OPERATIONEN =============

    /**
     * Findet einen Auftrag nach ID.
     */
    public AuftragDTO findById(long auftragId) throws SQLException {
        // A missing id gives whatever the repository returns for it. getKundenId,
        // getHauptauftragId and isAuftragAbgeschlossen treat a null result as not found.
        return DBManager.inTransaction(conn -> auftragRepo.findById(conn, auftragId));
    }

    /**
     * Findet alle Aufträge eines Hauptauftrags.
     */
    public List<AuftragDTO> findByHauptauftrag(long hauptauftragId) throws SQLException {
        return DBManager.inTransaction(conn -> auftragRepo.findByHauptauftrag(conn, hauptauftragId));
    }

    /**
     * Findet Aufträge für mehrere Hauptaufträge in einem Schwung.
     */
    public java.util.Map<Long, List<AuftragDTO>> findByHauptauftraege(List<Long> hauptauftragIds)
            throws SQLException {
        // Null and empty input return a new mutable HashMap at once, so no transaction is opened
        // when there is nothing to look up.
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return new java.util.HashMap<>();
        }
        // All ids go to one repository query instead of one lookup per Hauptauftrag.
        return DBManager.inTransaction(conn -> auftragRepo.findByHauptauftragIds(conn, hauptauftragIds));
    }

    /**
     * Lädt mehrere Aufträge in einem einzigen Batch-Query.
     * Vermeidet N+1 Query-Problem bei der Anzeige von Aufträgen.
     */
    public java.util.Map<Long, AuftragDTO> findByIds(List<Long> auftragIds) throws SQLException {
        // Same guard as in findByHauptauftraege: null or empty input returns a fresh empty map
        // before any database access.
        if (auftragIds == null || auftragIds.isEmpty()) {
            return new java.util.HashMap<>();
        }
        return DBManager.inTransaction(conn -> auftragRepo.findByIds(conn, auftragIds));
    }

    /**
     * Findet alle Aufträge eines Kunden.
     */
    public List<AuftragDTO> findByKunde(int kndId) throws SQLException {
        return DBManager.inTransaction(conn -> auftragRepo.findByKunde(conn, kndId));
    }

    /**
     * Findet gelöschte und archivierte Aufträge mit Kundendaten (für Admin-Bereich).
     */
    public List<Map<String, Object>> findeGeloeschteUndArchivierte() throws SQLException {
        return DBManager.inTransaction(conn -> auftragRepo.findeGeloeschteUndArchivierte(conn));
    }

    /**
     * Findet nur gelöschte Aufträge (ohne archivierte).
     */
    public List<Map<String, Object>> findeGeloeschte() throws SQLException {
        return DBManager.inTransaction(conn -> auftragRepo.findeGeloeschte(conn));
    }

    /**
     * Findet nur archivierte Aufträge (ohne gelöschte).
     */
    public List<Map<String, Object>> findeArchivierte() throws SQLException {
        return DBManager.inTransaction(conn -> auftragRepo.findeArchivierte(conn));
    }

    /**
     * Archiviert einen Auftrag (setzt ArchiviertAm-Zeitstempel).
     */
    public void archiviereAuftrag(long auftragId) throws SQLException {
        // The access check comes before the id check. A caller without write access therefore gets
        // the access failure even when the id is invalid.
        AccessControl.requireWriteAccess();
        if (auftragId <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }

        DBManager.inTransaction(conn -> {
            auftragRepo.archiviereAuftrag(conn, auftragId);
            // The audit entry logs the literal text CURRENT_TIMESTAMP as the new value, not the
            // actual time the repository wrote. The old value is logged as null.
            AuditLogUtil.logUpdate(
                "Tabelle_Auftrag",
                String.valueOf(auftragId),
                "ArchiviertAm",
                null,
                "CURRENT_TIMESTAMP");
            logger.logInfo("Auftrag archiviert: ID " + auftragId);
            return null;
        });
    }

    /**
     * Hebt Archivierung auf (setzt ArchiviertAm auf NULL).
     */
    public void archivierungAufheben(long auftragId) throws SQLException {
        AccessControl.requireWriteAccess();
        if (auftragId <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }

        DBManager.inTransaction(conn -> {
            auftragRepo.archivierungAufheben(conn, auftragId);
            // The old value is logged as the placeholder text gesetzt, because the previous
            // timestamp is not read before it is cleared.
            AuditLogUtil.logUpdate(
                "Tabelle_Auftrag",
                String.valueOf(auftragId),
                "ArchiviertAm",
                "gesetzt",
                null);
            logger.logInfo("Archivierung aufgehoben: Auftrag ID " + auftragId);
            return null;
        });
    }

    // ============= ERWEITERTE QUERY-MODUS =============

    /**
     * Findet ALLE Aufträge mit Kundendaten für die Admin-Übersicht.
     */
    public List<Map<String, Object>> findeAlleMitKundeFuerAdminUebersicht() throws SQLException {
        return DBManager.inTransaction(conn -> auftragRepo.findeAlleMitKundeFuerAdminUebersicht(conn));
    }

    // ============= ERSTELLEN =============

    /**
     * Erstellt einen neuen Auftrag mit Validierung.
     * 
     * Validiert:
     * - Auftrag darf nicht null sein
     * - Kunden-ID muss vorhanden sein
     * - Wenn Hauptauftrag-ID angegeben ist: Hauptauftrag muss existieren
     * 
     * @param dto Der zu erstellende Auftrag
     * @return ID des neu erstellten Auftrags
     * @throws SQLException Bei Datenbankfehlern
     * @throws IllegalArgumentException Bei Validierungsfehlern
     */
    public long erstelleAuftrag(AuftragDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        // === VALIDIERUNG ===
        if (dto == null) {
            throw new IllegalArgumentException("Auftrag darf nicht null sein");
        }
        // Only a positive customer id passes. Zero or negative ids are rejected before any
        // database access.
        if (dto.getKndId() <= 0) {
            throw new IllegalArgumentException("Kunden-ID ist erforderlich");
        }
        
        // Hauptauftrag-Validierung: Wenn Hauptauftrag-ID angegeben, muss Hauptauftrag existieren
        if (dto.getHauptauftragId() != null && dto.getHauptauftragId() > 0) {
            // This existence check runs in its own short transaction. erstelleAuftragInTransaktion
            // repeats it on the Connection used for the insert.
            HauptauftragDTO hauptauftrag = DBManager.inTransaction(conn -> 
                hauptauftragRepo.findById(conn, dto.getHauptauftragId())
            );
            if (hauptauftrag == null) {
                throw new IllegalArgumentException("Hauptauftrag mit ID " + dto.getHauptauftragId() + " existiert nicht");
            }
        }
        
        // Standard-Werte setzen
        if (dto.getDatum() == null) {
            // The defaults are written into the caller's dto. After the call, the object that was
            // passed in carries the filled-in Datum, Status and DeleteStatus.
            dto.setDatum(new Timestamp(System.currentTimeMillis()));
        }
        // A blank or whitespace-only status counts as missing and is replaced by the database
        // value of AuftragStatus.OFFEN.
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty()) {
            dto.setStatus(AuftragStatus.OFFEN.dbValue());
        }
        if (dto.getDeleteStatus() == null || dto.getDeleteStatus().trim().isEmpty()) {
            // A new Auftrag starts as active only when Config reports the AGB as accepted.
            // Otherwise it starts as discontinued, a value that setzeDiscontinuedAufActive can
            // later switch to active.
            dto.setDeleteStatus(Config.areAGBAccepted() ? "active" : "discontinued");
        }
        
        // Passing true makes the insert also correct the parent Hauptauftrag status in the same
        // transaction.
        DBManager.TransactionFunction<Long> erstellen = conn -> erstelleAuftragInTransaktion(conn, dto, true);
        return DBManager.inTransaction(erstellen);
    }

    /**
     * Transaktionslogik für {@link #erstelleAuftrag(AuftragDTO)}; arbeitet auf der
     * übergebenen {@link Connection}.
     *
     * @param korrigiereHauptauftragStatus wenn true: Korrektur nach dem INSERT
     */
    public long erstelleAuftragInTransaktion(Connection conn, AuftragDTO dto, boolean korrigiereHauptauftragStatus) throws SQLException {
        // The access check repeats here because this method is public and can be called directly
        // with a Connection. Passing false skips the parent status correction and leaves it to
        // whoever owns the Connection.
        AccessControl.requireWriteAccess();
        // A null or non-positive Hauptauftrag id means a standalone Auftrag: neither the existence
        // check nor the status correction runs.
        if (dto.getHauptauftragId() != null && dto.getHauptauftragId() > 0) {
            HauptauftragDTO hauptauftrag = hauptauftragRepo.findById(conn, dto.getHauptauftragId());
            if (hauptauftrag == null) {
                throw new IllegalArgumentException("Hauptauftrag mit ID " + dto.getHauptauftragId() + " existiert nicht");
            }
        }

        // The id returned by the insert becomes the audit record key and the method's result.
        long neueId = auftragRepo.insert(conn, dto);

        // The correction runs after the insert, so the status recalculation on this Connection
        // already sees the new position.
        if (korrigiereHauptauftragStatus && dto.getHauptauftragId() != null && dto.getHauptauftragId() > 0) {
            hauptauftragService.korrigiereStatus(conn, dto.getHauptauftragId());
        }

        // Audit-Logging mit allen Feldern des neuen Auftrags
        Map<String, String> fields = new LinkedHashMap<>();
        // The LinkedHashMap keeps the audit fields in insertion order. Hauptauftrag_ID is left out
        // entirely when it is null. Other null values, such as a missing Bemerkung, are kept as
        // null entries.
        if (dto.getHauptauftragId() != null) {
            fields.put("Hauptauftrag_ID", String.valueOf(dto.getHauptauftragId()));
        }
        fields.put("Knd_ID", String.valueOf(dto.getKndId()));
        fields.put("Datum", AuditLogUtil.auditValue(dto.getDatum()));
        fields.put("Rohstoff", dto.getRohstoff());
        fields.put("Filtration", dto.getFiltration());
        fields.put("Verarbeitung", dto.getVerarbeitung());
        fields.put("Status", dto.getStatus());
        fields.put("Bemerkung", dto.getBemerkung());
        fields.put("DeleteStatus", dto.getDeleteStatus());
        // This overload receives conn, so the audit insert runs on the same Connection as the
        // Auftrag insert.
        AuditLogUtil.logInsertWithFields(
            conn,
            "Tabelle_Auftrag",
            String.valueOf(neueId),
            fields,
            null,
            null
        );

        logger.logInfo("Auftrag erstellt mit ID: " + neueId);
        return neueId;
    }

    // ============= AKTUALISIEREN =============

    /**
     * Aktualisiert einen bestehenden Auftrag in einer laufenden Transaktion.
     */
    public void aktualisiereAuftragInTransaktion(Connection conn, AuftragDTO dto) throws SQLException {
        // There is no null check, id check or existence check here. The caller must pass a
        // non-null dto whose Auftrag id refers to an existing row.
        AccessControl.requireWriteAccess();
        auftragRepo.update(conn, dto);
        // The audit entry records only that the whole record changed: no old value, and the marker
        // aktualisiert as the new value.
        AuditLogUtil.logUpdate(conn, "Tabelle_Auftrag", String.valueOf(dto.getAuftragId()), "Record", null, "aktualisiert");
    }

    /**
     * Aktualisiert einen bestehenden Auftrag in einer neuen Transaktion.
     * 
     * @param dto Der zu aktualisierende Auftrag
     * @throws SQLException Bei Datenbankfehlern
     * @throws IllegalArgumentException Bei Validierungsfehlern
     */
    public void aktualisiereAuftrag(AuftragDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        if (dto == null) {
            throw new IllegalArgumentException("Auftrag darf nicht null sein");
        }
        // Update needs a positive id, unlike speichereAuftrag, which sends non-positive ids to
        // creation instead.
        if (dto.getAuftragId() <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich für Update");
        }
        // Existence is checked through findById, which runs its own DBManager.inTransaction call
        // before the update transaction starts.
        AuftragDTO existierender = findById(dto.getAuftragId());
        if (existierender == null) {
            throw new IllegalArgumentException("Auftrag mit ID " + dto.getAuftragId() + " existiert nicht");
        }
        
        // The repository update, the audit entry and the log line run inside one
        // DBManager.inTransactionVoid call.
        DBManager.inTransactionVoid(conn -> {
            auftragRepo.update(conn, dto);
            AuditLogUtil.logUpdate(
                "Tabelle_Auftrag",
                String.valueOf(dto.getAuftragId()),
                "Record",
                null,
                "aktualisiert");
            logger.logInfo("Auftrag aktualisiert: ID " + dto.getAuftragId());
        });
    }

    /**
     * Setzt discontinued Aufträge auf active (nur abgeschlossene).
     */
    public int setzeDiscontinuedAufActive() throws SQLException {
        return DBManager.inTransaction(conn -> 
            auftragRepo.setzeDiscontinuedAufActiveNurAbgeschlossene(conn));
    }

    /**
     * Aktualisiert nur den Status eines Auftrags.
     */
    public void aktualisiereStatus(long auftragId, String neuerStatus) throws SQLException {
        AccessControl.requireWriteAccess();
        // Validierung vor Transaktionsstart
        if (neuerStatus == null || neuerStatus.trim().isEmpty()) {
            // An empty status is rejected before any transaction starts. The value itself is not
            // compared against AuftragStatus here.
            throw new IllegalArgumentException("Status darf nicht leer sein");
        }

        DBManager.inTransaction(conn -> {
            // Reading the row inside the transaction confirms that it exists. It also captures the
            // old status and the Hauptauftrag id before the update overwrites anything.
            AuftragDTO auftrag = auftragRepo.findById(conn, auftragId);
            if (auftrag == null) {
                throw new IllegalArgumentException("Auftrag mit ID " + auftragId + " existiert nicht");
            }

            String alterStatus = auftrag.getStatus();
            auftragRepo.updateStatus(conn, auftragId, neuerStatus);
            AuditLogUtil.logUpdate(
                "Tabelle_Auftrag",
                String.valueOf(auftragId),
                "Status",
                alterStatus,
                neuerStatus);

            // Korrigiere den Hauptauftrag-Status (Propagation!)
            if (auftrag.getHauptauftragId() != null) {
                // This runs on the same Connection, so the parent recalculation sees the new
                // status. An Auftrag with a null Hauptauftrag id skips it.
                hauptauftragService.korrigiereStatus(conn, auftrag.getHauptauftragId());
            }
            logger.logInfo("Auftrag-Status aktualisiert: ID " + auftragId + " -> " + neuerStatus);
            return null;
        });
    }

    /**
     * Aktualisiert nur die Bemerkung eines Auftrags.
     * 
     * @param auftragId Die Auftrag-ID
     * @param bemerkung Die neue Bemerkung
     */
    public void aktualisiereBemerkung(long auftragId, String bemerkung) throws SQLException {
        AccessControl.requireWriteAccess();
        if (auftragId <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }
        
        DBManager.inTransactionVoid(conn -> {
            // The previous remark is read only to supply the audit old value. If the Auftrag is
            // missing, the old value is null and the update still runs.
            AuftragDTO alt = auftragRepo.findById(conn, auftragId);
            auftragRepo.updateBemerkung(conn, auftragId, bemerkung);
            AuditLogUtil.logUpdate(
                "Tabelle_Auftrag",
                String.valueOf(auftragId),
                "Bemerkung",
                alt != null ? alt.getBemerkung() : null,
                bemerkung);
            logger.logInfo("Auftrag-Bemerkung aktualisiert: ID " + auftragId);
        });
    }

    /**
     * Übernimmt Bemerkungen aus dem Anzeige-Text in die Aufträge des Hauptauftrags.
     * Aufträge ohne Eintrag im Text verlieren eine vorhandene Bemerkung.
     *
     * @return Anzahl geänderter Aufträge
     */
    public int speichereBemerkungenFromAnzeigeText(long hauptauftragId, String anzeigeText) throws SQLException {
        AccessControl.requireWriteAccess();
        // byPosten maps Auftrag id to the remark parsed from the text. A key whose value is blank
        // still counts as present.
        java.util.Map<Long, String> byPosten = ProduktionService.parseProduktionsbemerkungenAnzeigeText(anzeigeText);
        List<AuftragDTO> auftraege = findByHauptauftrag(hauptauftragId);
        int count = 0;
        // Example: the Hauptauftrag has Aufträge 5, 7 and 9, the text has entries for 5 and 7, and
        // 9 holds the remark x. Then 5 and 7 are rewritten, 9 is cleared, and the result is 3. If
        // 9 had no remark, the result would be 2. Entries for ids outside this Hauptauftrag are
        // ignored.
        for (AuftragDTO auftrag : auftraege) {
            long id = auftrag.getAuftragId();
            if (byPosten.containsKey(id)) {
                String neu = byPosten.get(id);
                // Values are trimmed, and blank ones are stored as null. The count rises even when
                // the new remark equals the old one, because the two are never compared.
                aktualisiereBemerkung(id, neu != null && !neu.trim().isEmpty() ? neu.trim() : null);
                count++;
            } else if (auftrag.getBemerkung() != null && !auftrag.getBemerkung().trim().isEmpty()) {
                // This only counts when the existing remark is non-blank, so Aufträge that already
                // have no remark are not touched.
                aktualisiereBemerkung(id, null);
                count++;
            }
        }
        return count;
    }

    /**
     * Returns false for a missing Auftrag. Otherwise the stored status string is mapped through
     * AuftragStatus.fromDbValue, and the result is true when isAtLeast reports it at or beyond
     * BEENDET.
     */
    public boolean isAuftragAbgeschlossen(long auftragId) throws SQLException {
        AuftragDTO auftrag = findById(auftragId);
        if (auftrag == null) {
            return false;
        }
        return AuftragStatus.fromDbValue(auftrag.getStatus()).isAtLeast(AuftragStatus.BEENDET);
    }

    /**
     * Setzt den Loeschstatus eines Auftrags.
     */
    public void setzeDeleteStatus(long auftragId, String deleteStatus) throws SQLException {
        AccessControl.requireWriteAccess();
        if (auftragId <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }
        DBManager.inTransaction(conn -> {
            // The old value is read only for the audit entry. deleteStatus itself is not
            // validated, so the repository receives whatever string is passed, null included.
            AuftragDTO alt = auftragRepo.findById(conn, auftragId);
            auftragRepo.updateDeleteStatus(conn, auftragId, deleteStatus);
            AuditLogUtil.logUpdate(
                "Tabelle_Auftrag",
                String.valueOf(auftragId),
                "DeleteStatus",
                alt != null ? alt.getDeleteStatus() : null,
                deleteStatus);
            logger.logInfo("Auftrag-DeleteStatus gesetzt: ID " + auftragId + " -> " + deleteStatus);
            return null;
        });
    }

    /**
     * Stellt einen archivierten/geloeschten Auftrag wieder her.
     * Laeuft in EINER Transaktion (Auftrag + Hauptauftrag-Korrektur).
     */
    public void wiederherstelleAuftrag(long auftragId) throws SQLException {
        AccessControl.requireWriteAccess();
        if (auftragId <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }
        DBManager.inTransaction(conn -> {
            // The audit old value is the fixed text archived/deleted, because the prior state is
            // not read before restoring.
            auftragRepo.wiederherstelleAuftrag(conn, auftragId);
            AuditLogUtil.logUpdate(
                "Tabelle_Auftrag",
                String.valueOf(auftragId),
                "DeleteStatus",
                "archived/deleted",
                null);
            logger.logInfo("Auftrag wiederhergestellt: ID " + auftragId);

            // The row is re-read after restoring to get its Hauptauftrag id. The parent status
            // correction then runs in the same transaction.
            AuftragDTO auftrag = auftragRepo.findById(conn, auftragId);
            if (auftrag != null && auftrag.getHauptauftragId() != null) {
                hauptauftragService.korrigiereStatus(conn, auftrag.getHauptauftragId());
            }
            return null;
        });
    }

    /**
     * Speichert einen Auftrag (Insert oder Update).
     */
    public long speichereAuftrag(AuftragDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        // A positive id selects update, and anything else selects insert. dto must be non-null,
        // because getAuftragId is called before the null checks in the two delegates.
        if (dto.getAuftragId() > 0) {
            aktualisiereAuftrag(dto);
            return dto.getAuftragId();
        } else {
            return erstelleAuftrag(dto);
        }
    }

    // ============= BEMERKUNGEN =============

    /**
     * Sammelt alle Bemerkungen eines Hauptauftrags aus allen Auftragspositionen.
     * 
     * @param hauptauftragId Die Hauptauftrag-ID
     * @return Liste von Bemerkungen
     */
    public List<String> getBemerkungenByHauptauftrag(long hauptauftragId) throws SQLException {
        return DBManager.inTransaction(conn -> 
            auftragRepo.getBemerkungenByHauptauftrag(conn, hauptauftragId));
    }

    /**
     * Prueft, welche Hauptauftraege Bemerkungen an Auftragspositionen haben.
     * 
     * Eine Query fuer die ganze Seite - vermeidet N+1.
     * 
     * @param hauptauftragIds Liste der Hauptauftrag-IDs
     * @return Map: Hauptauftrag-ID -> hat Bemerkungen (true/false)
     */
    public java.util.Map<Long, Boolean> hasBemerkungenByHauptauftragIds(List<Long> hauptauftragIds) 
            throws SQLException {
        // Null or empty input returns an empty map without opening a transaction.
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return new java.util.HashMap<>();
        }
        return DBManager.inTransaction(conn -> 
            auftragRepo.hasBemerkungenByHauptauftragIds(conn, hauptauftragIds));
    }

    // ============= HILFSFUNKTIONEN =============

    /**
     * Holt die Kunden-ID eines Auftrags.
     */
    public int getKundenId(long auftragId) throws SQLException {
        AuftragDTO auftrag = findById(auftragId);
        // Returns -1 when no Auftrag exists, a value outside the positive range that
        // erstelleAuftrag accepts for Knd_ID.
        return auftrag != null ? auftrag.getKndId() : -1;
    }

    /**
     * Holt die Hauptauftrag-ID eines Auftrags.
     */
    public Long getHauptauftragId(long auftragId) throws SQLException {
        AuftragDTO auftrag = findById(auftragId);
        // null means either that no Auftrag exists or that the Auftrag has no Hauptauftrag. The
        // result alone does not tell these cases apart.
        return auftrag != null ? auftrag.getHauptauftragId() : null;
    }

    /**
     * Löscht einen Auftrag KOMPLETT inkl. ALLER verknüpften Daten.
     * 
     * ⚠️ ACHTUNG: Dies ist eine destruktive Operation!
     * 
     * Löschkaskade:
     * 1. Alle Produktionen des Auftrags
     * 2. Alle Auftragspositionen des Auftrags
     * 3. Der Auftrag selbst
     * 4. Verknüpfte Herkünfte, die nirgends mehr eingesetzt sind
     * 
     * @param auftragId Die ID des zu löschenden Auftrags
     * @return true wenn erfolgreich gelöscht, false wenn Auftrag nicht existiert
     * @throws SQLException Bei Datenbankfehlern
     * @throws IllegalArgumentException Bei ungültiger Auftrag-ID
     */
    public boolean loescheAuftragKomplett(long auftragId) throws SQLException {
        AccessControl.requireWriteAccess();
        if (auftragId <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }

        return DBManager.inTransaction(conn -> {
            // A missing Auftrag returns false before anything is deleted.
            AuftragDTO auftrag = auftragRepo.findById(conn, auftragId);
            if (auftrag == null) {
                return false;
            }

            // Herkunft ids are collected before the cascade, while the Auftrag's links still
            // exist. They are checked for remaining use only after the Auftrag row is gone.
            Set<Long> herkunftKandidaten = herkunftRepo.findeHerkunftIdsVerknuepftMitAuftrag(conn, auftragId);

            // 1. Alle Produktionen des Auftrags endgültig löschen
            for (Long prodId : produktionRepo.findAllProduktionsIdsByAuftrag(conn, auftragId)) {
                // Each production is removed by its own call to the repository's permanent delete.
                produktionRepo.loescheProduktionEndgueltig(conn, prodId);
            }

            // 2. Alle Auftragspositionen löschen
            String sqlAuftragsposition = "DELETE FROM Tabelle_Auftragsposition WHERE Auftrag_ID = ?";
            // Positions are deleted with plain SQL on the same Connection, after the productions
            // and before the Auftrag row, so the dependent rows go before the parent.
            try (PreparedStatement psPos = conn.prepareStatement(sqlAuftragsposition)) {
                psPos.setLong(1, auftragId);
                psPos.executeUpdate();
            }

            // 3. Auftrag löschen
            String sqlAuftrag = "DELETE FROM Tabelle_Auftrag WHERE Auftrag_ID = ?";
            try (PreparedStatement psAuftrag = conn.prepareStatement(sqlAuftrag)) {
                psAuftrag.setLong(1, auftragId);
                int affected = psAuftrag.executeUpdate();
                // Herkunft cleanup runs only if the Auftrag row was actually deleted. For each
                // candidate, the repository decides whether it is still in use.
                if (affected > 0) {
                    for (Long hid : herkunftKandidaten) {
                        herkunftRepo.loescheHerkunftWennKeinEinsatzMehr(conn, hid);
                    }
                    logger.logInfo("Auftrag " + auftragId + " wurde erfolgreich gelöscht");
                    return true;
                }
                return false;
            }
        });
    }
}
