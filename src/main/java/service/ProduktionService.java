/*
 * Coordinates reads and writes of production records (Tabelle_Produktion) and ties them to their
 * order (Auftrag) and parent order (Hauptauftrag). Most read methods wrap one ProduktionRepo call
 * in DBManager.inTransaction. Write methods check write access and input first, then change the
 * production row, write an audit entry and adjust the order status. Follow-up work, such as
 * correcting the parent order status or refreshing charge status, often runs after the transaction
 * call returns and only logs a warning on failure. The combined save methods instead pass one
 * Connection through parent order, order, production and positions, so every step shares it. Lock
 * checks combine release state, traceability and read-only order statuses.
 */
package service;

import core.AccessControl;
import core.DBManager;
import core.IdFilterUtils;
import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.BemerkungenUebersichtDTO;
import dto.HauptauftragDTO;
import dto.ProduktionDTO;
import dto.ProduktionsmengenAggregation;
import dto.ProduktionspositionDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import model.AuftragStatus;

import repo.AuftragRepo;
import repo.HauptauftragRepo;
import repo.KategorieRepo;
import repo.ProduktionRepo;
import repo.ProduktionspositionRepo;

import util.AuditLogUtil;
import util.LogManager;

/**
 * Service für Produktions-Operationen.
 */
public class ProduktionService {
    /**
     * Shared logger for the instance methods; the static helper ladeGebindeVolumenMap fetches the
     * same singleton again through LogManager.getInstance().
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Message returned by begruendungLoeschenGesperrt for each of its three read-only checks: the
     * production status, the order status and the parent order status.
     */
    private static final String LOESCHEN_SPERRE_SCHREIBSCHUTZ =
        "Löschen nicht möglich – der Auftrag ist schreibgeschützt (abgeschlossen oder verrechnet).";
    /**
     * The repositories live per service object and receive the Connection from each inTransaction
     * call; every call in this class passes conn explicitly.
     */
    private final ProduktionRepo produktionRepo = new ProduktionRepo();
    private final AuftragRepo auftragRepo = new AuftragRepo();
    private final HauptauftragRepo hauptauftragRepo = new HauptauftragRepo();
    
    
    /**
     * Findet Produktion nach ID.
     * 
     * @param prodId Produktions-ID
     * @return ProduktionDTO oder null
     * @throws SQLException 
     */
    public ProduktionDTO findById(long prodId) throws SQLException {
        // Runs in its own transaction call. aktualisiereProduktion uses it before its update, so
        // that read and the later write do not share a connection.
        return DBManager.inTransaction(conn -> produktionRepo.findById(conn, prodId));
    }
    
    /**
     * Findet alle Produktionen für einen Auftrag.
     * 
     * @param auftragId Auftrag-ID
     * @return Liste von Produktionen
     * @throws SQLException 
     */
    public List<ProduktionDTO> findByAuftrag(long auftragId) throws SQLException {
        // Single repository lookup per order ID; the order of the returned list comes from the
        // repository.
        return DBManager.inTransaction(conn -> produktionRepo.findByAuftrag(conn, auftragId));
    }
    
    /**
     * Zählt Produktionen für einen Kunden.
     * 
     * @param kndId Kunden-ID
     * @return Anzahl der Produktionen
     * @throws SQLException 
     */
    public int zaehleByKunde(int kndId) throws SQLException {
        // The repository result may be null, so it is held as Integer before unboxing.
        Integer count = DBManager.inTransaction(conn -> produktionRepo.zaehleByKunde(conn, kndId));
        // A null count is reported as 0, so callers always get a number and never a
        // NullPointerException from unboxing.
        return count != null ? count : 0;
    }
    
    /**
     * Findet alle Produktionen.
     * 
     * @return Liste aller Produktionen
     * @throws SQLException 
     */
    public List<ProduktionDTO> findAll() throws SQLException {
        // Single repository call returning every production row the repository yields.
        return DBManager.inTransaction(conn -> produktionRepo.findAll(conn));
    }
    
    /**
     * Findet Produktionen mit Chargennummer und Rezeptur.
     * Nur nicht gelöschte Produktionen werden zurückgegeben.
     * 
     * @return Liste mit Map-Keys: produktionstyp, charge, rezeptur, prodId
     * @throws SQLException 
     */
    public List<Map<String, Object>> findeMitChargen() throws SQLException {
        // Unpaged variant. It delegates with includeDeletedArchived false, limit -1 and offset 0,
        // and keeps only rows() of the resulting page.
        return findeMitChargenPage(false, -1, 0).rows();
    }

    /**
     * Filterless overload: search text, release filter and year are all passed on as null.
     */
    public repo.ProduktionRepo.ProduktionPage findeMitChargenPage(boolean includeDeletedArchived, int limit, int offset) throws SQLException {
        return findeMitChargenPage(includeDeletedArchived, limit, offset, null, null, null);
    }

    /**
     * Full paged query. All six criteria are forwarded unchanged to findeMitChargenPaged in one
     * transaction call, and the page object is returned as is.
     */
    public repo.ProduktionRepo.ProduktionPage findeMitChargenPage(boolean includeDeletedArchived, int limit, int offset,
                                                                   String searchText, String freigebenFilter, Integer jahr) throws SQLException {
        return DBManager.inTransaction(conn ->
                produktionRepo.findeMitChargenPaged(conn, includeDeletedArchived, limit, offset, searchText, freigebenFilter, jahr)
        );
    }

    /**
     * Years for the year filter of the paged charge list; the deleted/archived flag is passed on
     * unchanged.
     */
    public List<Integer> findeVerfuegbareJahreMitChargen(boolean includeDeletedArchived) throws SQLException {
        return DBManager.inTransaction(conn -> produktionRepo.findeVerfuegbareJahreMitChargen(conn, includeDeletedArchived));
    }
    
    /**
     * Findet alle Produktionen ohne Chargennummer.
     * 
     * @return Liste mit Map-Keys: prodId, produktionsdatum, status, produktionstyp, auftragArt
     * @throws SQLException 
     */
    public List<Map<String, Object>> findeProduktionenOhneCharge() throws SQLException {
        // Each map in the list carries the keys named in the Javadoc, as built by the repository.
        return DBManager.inTransaction(conn -> produktionRepo.findeProduktionenOhneCharge(conn));
    }
    
    /**
     * Findet die Auftrag-IDs aus Produktionen ohne Charge.
     * 
     * @return Liste von Auftrag-IDs
     * @throws SQLException 
     */
    public List<Integer> findeAuftragIdsOhneCharge() throws SQLException {
        // Order IDs of productions without a charge, read in one transaction call.
        return DBManager.inTransaction(conn -> produktionRepo.findeAuftragIdsOhneCharge(conn));
    }
    
    /**
     * Findet die Produktions-ID für einen bestimmten Auftrag.
     * 
     * @param auftragId Auftrag-ID
     * @return Produktions-ID oder null wenn keine Produktion gefunden
     * @throws SQLException 
     */
    public Integer findeProdIdByAuftrag(int auftragId) throws SQLException {
        // Returns null when the order has no production, so callers must check before unboxing.
        return DBManager.inTransaction(conn -> produktionRepo.findeProdIdByAuftrag(conn, auftragId));
    }
    
    /**
     * Prüft, ob eine Spalte in einer Tabelle existiert.
     * 
     * @param tabelle Tabellen-Name
     * @param spalte Spalten-Name
     * @return true wenn Spalte existiert
     * @throws SQLException 
     */
    public boolean existiertSpalte(String tabelle, String spalte) throws SQLException {
        // Schema lookup; table and column names are passed to the repository as given.
        return DBManager.inTransaction(conn -> produktionRepo.existiertSpalte(conn, tabelle, spalte));
    }
    
    /**
     * Erstellt eine neue Produktion.
     * Validiert die Daten vor dem Speichern.
     * 
     * @param produktion ProduktionDTO
     * @return Generierte Prod_ID
     * @throws SQLException 
     * @throws IllegalArgumentException bei ungültigen Daten
     */
    public long erstelleProduktion(ProduktionDTO produktion) throws SQLException {
        // Access is checked before any argument validation, so a caller without write access fails
        // even for null input.
        AccessControl.requireWriteAccess();
        if (produktion == null) {
            throw new IllegalArgumentException("Produktion darf nicht null sein");
        }
        
        // Order IDs of 0 or below count as missing.
        if (produktion.getAuftragId() <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }
        
        // Prüfe ob Auftrag existiert und hole Hauptauftrag-ID + Status
        AuftragDTO auftrag = DBManager.inTransaction(conn -> auftragRepo.findById(conn, produktion.getAuftragId()));
        // The order was read in a separate transaction call before the insert. Its status and
        // parent order ID are used later without being read again.
        if (auftrag == null) {
            throw new IllegalArgumentException("Auftrag mit ID " + produktion.getAuftragId() + " existiert nicht");
        }
        
        // Setze Produktionsdatum wenn nicht gesetzt
        if (produktion.getProduktionsdatum() == null) {
            // Defaults the production date to the current time. The caller's DTO is changed, so
            // the caller sees this date too.
            produktion.setProduktionsdatum(new Timestamp(System.currentTimeMillis()));
        }
        
        // Speichere Hauptauftrag-ID für Status-Aktualisierung
        final Long hauptauftragId = auftrag.getHauptauftragId();
        
        // Insert, optional status change and audit entry run in one transaction call. The status
        // check uses the order as read above: only a stored status mapping to OFFEN is moved to
        // BEGONNEN. An order already BEGONNEN or BEENDET keeps its status.
        long neueId = DBManager.inTransaction(conn -> {
            long prodId = produktionRepo.insert(conn, produktion);
            
            // Setze Auftragsstatus auf BEGONNEN (nur wenn noch offen)
            if (AuftragStatus.fromDbValue(auftrag.getStatus()) == AuftragStatus.OFFEN) {
                auftragRepo.updateStatus(conn, produktion.getAuftragId(), AuftragStatus.BEGONNEN.dbValue());
                logger.logInfo("Auftrag " + produktion.getAuftragId() + " automatisch auf '" + AuftragStatus.BEGONNEN.dbValue() + "' gesetzt");
            }
            
            // LinkedHashMap keeps the audit fields in insertion order. Values that may be null or
            // are not text go through AuditLogUtil.auditValue, while Status and Produktionstyp are
            // put as they are.
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("Auftrag_ID", String.valueOf(produktion.getAuftragId()));
            fields.put("Produktionsdatum", AuditLogUtil.auditValue(produktion.getProduktionsdatum()));
            fields.put("Status", produktion.getStatus());
            fields.put("Produktionstyp", produktion.getProduktionstyp());
            fields.put("Bemerkung", AuditLogUtil.auditValue(produktion.getBemerkung()));
            fields.put("DeleteStatus", AuditLogUtil.auditValue(produktion.getDeleteStatus()));
            // This overload takes no Connection, unlike the one in the combined helper, which
            // passes conn.
            AuditLogUtil.logInsertWithFields("Tabelle_Produktion", String.valueOf(prodId), fields);
            
            logger.logInfo("Produktion erstellt mit ID: " + prodId);
            return prodId;
        });
        
        // Aktualisiere Hauptauftrag-Status (außerhalb der Transaction)
        if (hauptauftragId != null) {
            // Parent order status correction runs after the transaction call has returned. Any
            // exception is only logged as a warning, so the new production ID is still returned.
            try {
                HauptauftragService hauptauftragService = new HauptauftragService();
                hauptauftragService.korrigiereStatus(hauptauftragId);
                logger.logInfo("Hauptauftrag-Status aktualisiert nach Produktionserstellung: ID " + hauptauftragId);
            } catch (Exception e) {
                logger.logWarning("Fehler beim Aktualisieren des Hauptauftrag-Status: " + e.getMessage());
            }
        }
        
        // The ID generated by produktionRepo.insert inside the transaction call.
        return neueId;
    }
    
    /**
     * Aktualisiert eine bestehende Produktion.
     * 
     * @param produktion ProduktionDTO
     * @throws SQLException 
     * @throws IllegalArgumentException bei ungültigen Daten
     */
    public void aktualisiereProduktion(ProduktionDTO produktion) throws SQLException {
        // Write access is checked before the null and ID checks, so missing access wins over bad
        // input.
        AccessControl.requireWriteAccess();
        if (produktion == null) {
            throw new IllegalArgumentException("Produktion darf nicht null sein");
        }
        
        // An update needs an existing ID; 0 or below is refused instead of falling back to an
        // insert.
        if (produktion.getProdId() <= 0) {
            throw new IllegalArgumentException("Produktions-ID ist erforderlich für Update");
        }
        
        // The stored record is loaded first so the delete-lock check can compare the old and new
        // delete states.
        ProduktionDTO existierende = findById(produktion.getProdId());
        if (existierende == null) {
            throw new IllegalArgumentException("Produktion mit ID " + produktion.getProdId() + " existiert nicht");
        }
        // The lock check applies only when this update moves a record from active to deleted or
        // archived. A record that is already deleted, or an update that keeps it active, skips the
        // check. If a lock reason exists, the update is refused with that text.
        if (wirdAlsGeloeschtMarkiert(existierende, produktion)) {
            String sperre = begruendungLoeschenGesperrt(produktion.getProdId());
            if (sperre != null) {
                throw new IllegalStateException(sperre);
            }
        }
        
        // Hole Hauptauftrag-ID für Status-Aktualisierung
        Long hauptauftragId = null;
        // Parent order lookup is best effort. A failure is logged and leaves hauptauftragId null,
        // which skips both follow-up steps after the update.
        if (existierende.getAuftragId() > 0) {
            try {
                AuftragService auftragService = new AuftragService();
                AuftragDTO auftrag = auftragService.findById(existierende.getAuftragId());
                if (auftrag != null && auftrag.getHauptauftragId() != null) {
                    hauptauftragId = auftrag.getHauptauftragId();
                }
            } catch (Exception e) {
                logger.logWarning("Konnte Hauptauftrag-ID nicht ermitteln: " + e.getMessage());
            }
        }
        
        // The DTO is written as given. The audit entry records only a generic 'aktualisiert'
        // marker, not field values.
        DBManager.inTransaction(conn -> {
            produktionRepo.update(conn, produktion);
            AuditLogUtil.logUpdate("Tabelle_Produktion", String.valueOf(produktion.getProdId()), "Record", null, "aktualisiert");
            logger.logInfo("Produktion aktualisiert: ID " + produktion.getProdId());
            return null;
        });
        
        // Aktualisiere Hauptauftrag-Status (außerhalb der Transaction)
        if (hauptauftragId != null) {
            // Runs after the update's transaction call; a failure here only logs a warning and
            // does not undo the update.
            try {
                HauptauftragService hauptauftragService = new HauptauftragService();
                hauptauftragService.korrigiereStatus(hauptauftragId);
                logger.logInfo("Hauptauftrag-Status aktualisiert nach Produktionsänderung: ID " + hauptauftragId);
            } catch (Exception e) {
                logger.logWarning("Fehler beim Aktualisieren des Hauptauftrag-Status: " + e.getMessage());
            }
        }
        
        // Prüfe ob Hauptauftrag als gelöscht markiert werden soll
        if ("deleted".equals(produktion.getDeleteStatus()) && hauptauftragId != null) {
            try {
                HauptauftragService hauptauftragService = new HauptauftragService();
                hauptauftragService.pruefeUndMarkiereHauptauftragAlsGeloescht(hauptauftragId);
            } catch (Exception e) {
                logger.logWarning("Fehler beim Prüfen des Hauptauftrag-Status: " + e.getMessage());
            }
        }
    }
    
    /**
     * Immutable result of a combined save: the production ID that was used and whether a new row
     * was inserted. False means an existing row was updated.
     */
    public static final class SpeicherErgebnis {
        private final long prodId;
        private final boolean neuErstellt;

        public SpeicherErgebnis(long prodId, boolean neuErstellt) {
            this.prodId = prodId;
            this.neuErstellt = neuErstellt;
        }

        public long getProdId() {
            return prodId;
        }

        public boolean isNeuErstellt() {
            return neuErstellt;
        }
    }

    /**
     * Ergebnis einer kompletten Neuanlage:
     * Hauptauftrag, Auftrag und Produktion.
     */
    public static final class KompletteProduktionAnlageErgebnis {
        private final long hauptauftragId;
        private final long auftragId;
        private final long prodId;
        /**
         * Mirrors SpeicherErgebnis.isNeuErstellt for the production only; it does not tell whether
         * the parent order or the order were new.
         */
        private final boolean neuErstellt;

        public KompletteProduktionAnlageErgebnis(long hauptauftragId, long auftragId, long prodId, boolean neuErstellt) {
            this.hauptauftragId = hauptauftragId;
            this.auftragId = auftragId;
            this.prodId = prodId;
            this.neuErstellt = neuErstellt;
        }

        public long getHauptauftragId() {
            return hauptauftragId;
        }

        public long getAuftragId() {
            return auftragId;
        }

        public long getProdId() {
            return prodId;
        }

        public boolean isNeuErstellt() {
            return neuErstellt;
        }
    }

    /**
     * Mutable request with public fields for speichereKompletteProduktionAnlage. Either
     * neuerHauptauftrag is set or bestehendeHauptauftragId is above 0. auftrag, produktion and a
     * non-blank auftragStatus are required. The method changes auftrag and produktion in place,
     * setting IDs and the parent order link.
     */
    public static final class KompletteProduktionAnlageAnfrage {
        public HauptauftragDTO neuerHauptauftrag;
        /**
         * The -1 default marks that no existing parent order was chosen, so the 'above 0' check
         * fails unless one is set.
         */
        public long bestehendeHauptauftragId = -1;
        public AuftragDTO auftrag;
        /**
         * True: the order already exists and is updated under its own ID. False: it is inserted
         * and linked to the chosen parent order.
         */
        public boolean auftragIstUpdate;
        public ProduktionDTO produktion;
        /**
         * Null or an empty list means no positions are saved.
         */
        public List<Map<String, Object>> positionen;
        public String auftragStatus;
        /**
         * Applied only when the order has no production yet; null or blank values are ignored.
         */
        public String produktionstypFuerNeuanlage;
    }

    /**
     * Speichert in einer einzigen Transaktion: Hauptauftrag → Auftrag → Produktion → Positionen → Status.
     * Bei Fehler wird nichts persistiert.
     */
    public KompletteProduktionAnlageErgebnis speichereKompletteProduktionAnlage(KompletteProduktionAnlageAnfrage anfrage)
            throws SQLException {
        // All checks run before any service or transaction is set up, so invalid requests never
        // reach the database.
        if (anfrage == null) {
            throw new IllegalArgumentException("Anfrage darf nicht null sein");
        }
        if (anfrage.auftrag == null) {
            throw new IllegalArgumentException("Auftrag darf nicht null sein");
        }
        if (anfrage.produktion == null) {
            throw new IllegalArgumentException("Produktion darf nicht null sein");
        }
        if (anfrage.auftragStatus == null || anfrage.auftragStatus.trim().isEmpty()) {
            throw new IllegalArgumentException("Auftrag-Status darf nicht leer sein");
        }
        // At least one parent order source is needed. If both are given, the new parent order wins
        // inside the transaction and the existing ID is ignored.
        if (anfrage.neuerHauptauftrag == null && anfrage.bestehendeHauptauftragId <= 0) {
            throw new IllegalArgumentException("Hauptauftrag (neu oder bestehend) ist erforderlich");
        }

        // The services are created outside the lambda and used only through their InTransaktion
        // methods with the shared connection.
        HauptauftragService hauptauftragService = new HauptauftragService();
        AuftragService auftragService = new AuftragService();

        // All steps share the one Connection of this inTransaction call, in this order: parent
        // order, order, active flags, production with positions and order status, then parent
        // order status.
        return DBManager.inTransaction(conn -> {
            final long hauptauftragId;
            if (anfrage.neuerHauptauftrag != null) {
                hauptauftragId = hauptauftragService.erstelleHauptauftragInTransaktion(conn, anfrage.neuerHauptauftrag);
            } else {
                hauptauftragId = anfrage.bestehendeHauptauftragId;
            }

            final long auftragId;
            // An update keeps the order's own ID and parent order link. hauptauftragId is still
            // used for the later steps, even if it differs from the order's stored link.
            if (anfrage.auftragIstUpdate) {
                auftragService.aktualisiereAuftragInTransaktion(conn, anfrage.auftrag);
                auftragId = anfrage.auftrag.getAuftragId();
            } else {
                // A new order is linked to the parent order chosen above before insert. The false
                // flag is passed on to erstelleAuftragInTransaktion unchanged.
                anfrage.auftrag.setHauptauftragId(hauptauftragId);
                auftragId = auftragService.erstelleAuftragInTransaktion(conn, anfrage.auftrag, false);
            }

            // Called once the order is saved under hauptauftragId, so the new or updated order
            // already exists when this runs.
            hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(conn, hauptauftragId);

            // The production always points to the order saved just above, whatever auftragId the
            // request's DTO carried.
            anfrage.produktion.setAuftragId(auftragId);
            // The database decides between insert and update, not the caller. If the order already
            // has a production, the newest one's ID is reused and the Produktionstyp override is
            // ignored. Example: order 17 with productions 40 and 52, where the repository returns
            // 52 as newest, updates production 52.
            ProduktionDTO bestehend = produktionRepo.findNeuesteByAuftrag(conn, auftragId);
            boolean produktionIstUpdate = bestehend != null;
            if (produktionIstUpdate) {
                anfrage.produktion.setProdId(bestehend.getProdId());
            } else if (anfrage.produktionstypFuerNeuanlage != null && !anfrage.produktionstypFuerNeuanlage.trim().isEmpty()) {
                anfrage.produktion.setProduktionstyp(anfrage.produktionstypFuerNeuanlage);
            }

            // The last argument is false, so the helper does not correct the parent order status;
            // that happens once at the end of this method.
            SpeicherErgebnis prodErgebnis = speichereProduktionMitPositionenUndAuftragInTransaktion(
                    conn,
                    anfrage.produktion,
                    anfrage.positionen,
                    anfrage.auftragStatus,
                    produktionIstUpdate,
                    false);

            // Runs last on the same connection, after positions and order status are written, so
            // it sees the new state.
            hauptauftragService.korrigiereStatus(conn, hauptauftragId);

            return new KompletteProduktionAnlageErgebnis(
                    hauptauftragId,
                    auftragId,
                    prodErgebnis.getProdId(),
                    prodErgebnis.isNeuErstellt());
        });
    }

    /**
     * Aktualisiert bei Vorabanlage Hauptauftrag, Auftrag und Produktion samt Positionen und Status
     * in einer gemeinsamen Transaktion.
     */
    public KompletteProduktionAnlageErgebnis speichereVorabProduktionAktualisierung(
            HauptauftragDTO hauptauftrag,
            AuftragDTO auftrag,
            ProduktionDTO produktion,
            List<Map<String, Object>> positionen,
            String auftragStatus,
            boolean hauptauftragAufActiveSetzen) throws SQLException {
        // All three DTOs are required together; there is no insert path here.
        if (hauptauftrag == null || auftrag == null || produktion == null) {
            throw new IllegalArgumentException("Hauptauftrag, Auftrag und Produktion dürfen nicht null sein");
        }
        // A blank status is refused before any write.
        if (auftragStatus == null || auftragStatus.trim().isEmpty()) {
            throw new IllegalArgumentException("Auftrag-Status darf nicht leer sein");
        }

        HauptauftragService hauptauftragService = new HauptauftragService();
        AuftragService auftragService = new AuftragService();

        // Unlike the complete save, the production is always treated as an update (istUpdate
        // true). If its ID is 0 or below, the helper looks it up by order ID and fails when none
        // exists.
        return DBManager.inTransaction(conn -> {
            hauptauftragService.aktualisiereHauptauftragInTransaktion(conn, hauptauftrag);
            auftragService.aktualisiereAuftragInTransaktion(conn, auftrag);

            SpeicherErgebnis prodErgebnis = speichereProduktionMitPositionenUndAuftragInTransaktion(
                    conn,
                    produktion,
                    positionen,
                    auftragStatus,
                    true,
                    false);

            // The active step is optional and is skipped when the parent order ID is 0 or below;
            // the status correction below still runs with that ID.
            if (hauptauftragAufActiveSetzen && hauptauftrag.getHauptauftragId() > 0) {
                hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(conn, hauptauftrag.getHauptauftragId());
            }

            // Runs after the production and order status are saved on this connection.
            hauptauftragService.korrigiereStatus(conn, hauptauftrag.getHauptauftragId());

            return new KompletteProduktionAnlageErgebnis(
                    hauptauftrag.getHauptauftragId(),
                    auftrag.getAuftragId(),
                    prodErgebnis.getProdId(),
                    prodErgebnis.isNeuErstellt());
        });
    }

    /**
     * Speichert eine Produktion, deren Positionen und aktualisiert den Auftragsstatus
     * in einer gemeinsamen Transaktion.
     */
    public SpeicherErgebnis speichereProduktionMitPositionenUndAuftrag(
            ProduktionDTO produktion,
            List<Map<String, Object>> positions,
            String auftragStatus,
            boolean istUpdate) throws SQLException {

        // These checks run before the transaction call; the helper re-checks that the order exists
        // on the connection.
        if (produktion == null) {
            throw new IllegalArgumentException("Produktion darf nicht null sein");
        }
        if (produktion.getAuftragId() <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }
        if (auftragStatus == null || auftragStatus.trim().isEmpty()) {
            throw new IllegalArgumentException("Auftrag-Status darf nicht leer sein");
        }
        // Passes true so the helper also corrects the parent order status on the same connection,
        // since no outer method does it here.
        DBManager.TransactionFunction<SpeicherErgebnis> speichern = conn -> speichereProduktionMitPositionenUndAuftragInTransaktion(
                conn,
                produktion,
                positions,
                auftragStatus,
                istUpdate,
                true);
        // The caller gets the production ID and the insert flag from the helper.
        return DBManager.inTransaction(speichern);
    }

    /**
     * Shared core of the combined saves. It expects an open connection and does no access check
     * itself. In order, it verifies the order, updates or inserts the production, sets the order
     * status, saves positions and, if asked, corrects the parent order status, all on conn.
     */
    private SpeicherErgebnis speichereProduktionMitPositionenUndAuftragInTransaktion(
            Connection conn,
            ProduktionDTO produktion,
            List<Map<String, Object>> positions,
            String auftragStatus,
            boolean istUpdate,
            boolean korrigiereHauptauftragStatus) throws SQLException {

        // Fresh service instances per call; they are only used with the given connection.
        ProduktionspositionService positionService = new ProduktionspositionService();
        HauptauftragService hauptauftragService = new HauptauftragService();

        // The order is read on this connection. Its old status feeds the audit entry and its
        // parent order ID the optional correction.
        AuftragDTO auftrag = auftragRepo.findById(conn, produktion.getAuftragId());
        if (auftrag == null) {
            throw new IllegalArgumentException("Auftrag mit ID " + produktion.getAuftragId() + " existiert nicht");
        }

        long prodId;
        boolean neuErstellt;

        if (istUpdate) {
            prodId = produktion.getProdId();
            if (prodId <= 0) {
                // With no production ID given, the production is found by order ID, narrowed to
                // int for this repository method. A null or non-positive result ends the save with
                // IllegalArgumentException.
                Integer existingId = produktionRepo.findeProdIdByAuftrag(conn, (int) produktion.getAuftragId());
                if (existingId == null || existingId <= 0) {
                    throw new IllegalArgumentException("Keine Produktion für Auftrag " + produktion.getAuftragId() + " gefunden");
                }
                prodId = existingId;
                // The found ID is written back into the DTO so that update targets that row and
                // the caller sees it.
                produktion.setProdId(prodId);
            }
            // An explicit ID must still exist, or the save ends before any write.
            ProduktionDTO existierende = produktionRepo.findById(conn, prodId);
            if (existierende == null) {
                throw new IllegalArgumentException("Produktion mit ID " + prodId + " existiert nicht");
            }
            produktionRepo.update(conn, produktion);
            AuditLogUtil.logUpdate(conn, "Tabelle_Produktion", String.valueOf(prodId), "Record", null, "aktualisiert");
            logger.logInfo("Produktion aktualisiert: ID " + prodId);
            neuErstellt = false;
        } else {
            // The insert path refuses a second production for the same order.
            // speichereKompletteProduktionAnlage avoids this by choosing update when
            // findNeuesteByAuftrag finds a row.
            if (produktionRepo.existiertFuerAuftrag(conn, produktion.getAuftragId())) {
                throw new IllegalStateException("Für diesen Auftrag existiert bereits ein Produktionseintrag!");
            }
            // Same date default as erstelleProduktion: the current time, written into the caller's
            // DTO.
            if (produktion.getProduktionsdatum() == null) {
                produktion.setProduktionsdatum(new Timestamp(System.currentTimeMillis()));
            }
            prodId = produktionRepo.insert(conn, produktion);
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("Auftrag_ID", String.valueOf(produktion.getAuftragId()));
            fields.put("Produktionsdatum", AuditLogUtil.auditValue(produktion.getProduktionsdatum()));
            fields.put("Status", produktion.getStatus());
            fields.put("Produktionstyp", produktion.getProduktionstyp());
            fields.put("Bemerkung", AuditLogUtil.auditValue(produktion.getBemerkung()));
            fields.put("DeleteStatus", AuditLogUtil.auditValue(produktion.getDeleteStatus()));
            // This overload takes conn. The two trailing nulls are passed as given.
            AuditLogUtil.logInsertWithFields(conn, "Tabelle_Produktion", String.valueOf(prodId), fields, null, null);
            logger.logInfo("Produktion erstellt mit ID: " + prodId);
            neuErstellt = true;
        }

        // The order status is set to the caller's value on both paths, even when it equals the old
        // one. The audit entry records both old and new.
        auftragRepo.updateStatus(conn, produktion.getAuftragId(), auftragStatus);
        AuditLogUtil.logUpdate(conn, "Tabelle_Auftrag", String.valueOf(produktion.getAuftragId()), "Status", auftrag.getStatus(), auftragStatus);
        logger.logInfo("Auftrag-Status aktualisiert: ID " + produktion.getAuftragId() + " -> " + auftragStatus);

        // Null or empty positions leave the saved positions untouched; otherwise they are saved
        // for prodId with the flag false.
        if (positions != null && !positions.isEmpty()) {
            positionService.speicherePositionenMitGebindeNamen(conn, prodId, positions, false);
        }

        // Skipped when the caller corrects the status itself (false) or the order has no parent
        // order.
        if (korrigiereHauptauftragStatus && auftrag.getHauptauftragId() != null) {
            hauptauftragService.korrigiereStatus(conn, auftrag.getHauptauftragId());
        }

        return new SpeicherErgebnis(prodId, neuErstellt);
    }

    /**
     * Speichert eine Produktion und schließt gleichzeitig den Auftrag mit Status BEENDET ab.
     * Dies ist die Methode für den Abschluss einer Produktion.
     * 
     * @param produktion ProduktionDTO
     * @param auftragId Auftrag-ID
     * @return Generierte Prod_ID
     * @throws SQLException 
     * @throws IllegalArgumentException bei ungültigen Daten
     */
    public long speichereUndAbschliesse(ProduktionDTO produktion, long auftragId) throws SQLException {
        // Access check comes before the null check, as in the other write methods.
        AccessControl.requireWriteAccess();
        if (produktion == null) {
            throw new IllegalArgumentException("Produktion darf nicht null sein");
        }
        
        // Setze Auftrag-ID
        produktion.setAuftragId(auftragId);
        
        // Setze Produktionsdatum wenn nicht gesetzt
        if (produktion.getProduktionsdatum() == null) {
            // The order ID and the date default are written into the caller's DTO before the
            // transaction.
            produktion.setProduktionsdatum(new Timestamp(System.currentTimeMillis()));
        }
        
        // Hole Hauptauftrag-ID für Status-Aktualisierung
        Long hauptauftragIdTemp = null;
        // Best-effort parent order lookup in a separate call; a failure only logs a warning and
        // skips the later status correction.
        try {
            AuftragService auftragService = new AuftragService();
            AuftragDTO auftrag = auftragService.findById(auftragId);
            if (auftrag != null && auftrag.getHauptauftragId() != null) {
                hauptauftragIdTemp = auftrag.getHauptauftragId();
            }
        } catch (Exception e) {
            logger.logWarning("Konnte Hauptauftrag-ID nicht ermitteln: " + e.getMessage());
        }
        
        final Long hauptauftragId = hauptauftragIdTemp;
        
        // The DTO's ID chooses the path: above 0 updates, otherwise inserts. Either way the order
        // is then set to BEENDET on the same connection, whatever its status was.
        long prodId = DBManager.inTransaction(conn -> {
            long id;
            
            // Speichere oder aktualisiere Produktion
            if (produktion.getProdId() > 0) {
                // Update
                produktionRepo.update(conn, produktion);
                // Only a generic 'aktualisiert' marker is audited for the update path.
                AuditLogUtil.logUpdate("Tabelle_Produktion", String.valueOf(produktion.getProdId()), "Record", null, "aktualisiert");
                id = produktion.getProdId();
            } else {
                // Insert
                id = produktionRepo.insert(conn, produktion);
                // The insert path audits the same six fields as erstelleProduktion.
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("Auftrag_ID", String.valueOf(produktion.getAuftragId()));
                fields.put("Produktionsdatum", AuditLogUtil.auditValue(produktion.getProduktionsdatum()));
                fields.put("Status", produktion.getStatus());
                fields.put("Produktionstyp", produktion.getProduktionstyp());
                fields.put("Bemerkung", AuditLogUtil.auditValue(produktion.getBemerkung()));
                fields.put("DeleteStatus", AuditLogUtil.auditValue(produktion.getDeleteStatus()));
                AuditLogUtil.logInsertWithFields("Tabelle_Produktion", String.valueOf(id), fields);
            }
            
            // Schließe Auftrag ab: Status = BEENDET
            auftragRepo.updateStatus(conn, auftragId, AuftragStatus.BEENDET.dbValue());
            
            // The log line covers both paths with the ID that was saved.
            logger.logInfo("Produktion gespeichert (ID: " + id + ") und Auftrag " + auftragId + " beendet");
            return id;
        });
        
        // Aktualisiere Hauptauftrag-Status (außerhalb der Transaction)
        if (hauptauftragId != null) {
            // Runs after the transaction call; failures only log a warning, and the saved ID is
            // still returned.
            try {
                HauptauftragService hauptauftragService = new HauptauftragService();
                hauptauftragService.korrigiereStatus(hauptauftragId);
                logger.logInfo("Hauptauftrag-Status aktualisiert nach Produktionsspeicherung: ID " + hauptauftragId);
            } catch (Exception e) {
                logger.logWarning("Fehler beim Aktualisieren des Hauptauftrag-Status: " + e.getMessage());
            }
        }
        
        return prodId;
    }
    
    /**
     * Erstellt oder aktualisiert eine Produktion.
     * 
     * @param produktion ProduktionDTO
     * @return Prod_ID
     * @throws SQLException 
     */
    public long speichereProduktion(ProduktionDTO produktion) throws SQLException {
        // Dispatches on the DTO ID: above 0 goes to aktualisiereProduktion, otherwise to
        // erstelleProduktion, and both check write access again. produktion must not be null here,
        // because getProdId is called before the delegates' null checks.
        AccessControl.requireWriteAccess();
        if (produktion.getProdId() > 0) {
            aktualisiereProduktion(produktion);
            // For updates the ID is the one passed in, since aktualisiereProduktion returns
            // nothing.
            return produktion.getProdId();
        } else {
            return erstelleProduktion(produktion);
        }
    }
    
    /**
     * Löscht Produktion(en) für einen Auftrag.
     * 
     * @param auftragId Auftrag-ID
     * @throws SQLException 
     * @throws IllegalArgumentException wenn auftragId <= 0
     */
    public void loescheProduktionByAuftrag(long auftragId) throws SQLException {
        // Access check comes before the ID check.
        AccessControl.requireWriteAccess();
        
        if (auftragId <= 0) {
            throw new IllegalArgumentException("Auftrag-ID ist erforderlich");
        }
        
        // Hole Hauptauftrag-ID für Status-Aktualisierung
        Long hauptauftragId = null;
        // Best-effort parent order lookup before the delete; a failure leaves the ID null and
        // skips the final check.
        try {
            AuftragService auftragService = new AuftragService();
            AuftragDTO auftrag = auftragService.findById(auftragId);
            if (auftrag != null && auftrag.getHauptauftragId() != null) {
                hauptauftragId = auftrag.getHauptauftragId();
            }
        } catch (Exception e) {
            logger.logWarning("Konnte Hauptauftrag-ID nicht ermitteln: " + e.getMessage());
        }
        
        // Soft delete and one audit entry per returned ID happen in one transaction call. An empty
        // result is only logged as a warning, not raised as an error.
        List<Long> geloeschteProdIds = DBManager.inTransaction(conn -> {
            // Sammle geloeschte Prod-IDs
            List<Long> prodIds = produktionRepo.softDeleteByAuftragAndReturnProdIds(conn, auftragId);
            
            if (!prodIds.isEmpty()) {
                for (Long pid : prodIds) {
                    AuditLogUtil.logUpdate("Tabelle_Produktion", String.valueOf(pid), "DeleteStatus", null, "deleted");
                }
                logger.logInfo("Produktion gelöscht für Auftrag " + auftragId);
            } else {
                logger.logWarning("Keine Produktion gefunden für Auftrag " + auftragId);
            }
            
            return prodIds;
        });
        
        // Aktualisiere Charge-Status für alle geloeschten Produktionen
        if (!geloeschteProdIds.isEmpty()) {
            try {
                LosService chargeService = new LosService();
                for (Long prodId : geloeschteProdIds) {
                    chargeService.aktualisiereChargeStatusNachProduktion(prodId);
                }
            } catch (Exception e) {
                logger.logWarning("Fehler beim Aktualisieren des Charge-Status: " + e.getMessage());
            }
        }
        
        // Prüfe ob Hauptauftrag als gelöscht markiert werden soll
        if (hauptauftragId != null) {
            // Runs whenever a parent order ID was found, even when no production was deleted.
            try {
                HauptauftragService hauptauftragService = new HauptauftragService();
                hauptauftragService.pruefeUndMarkiereHauptauftragAlsGeloescht(hauptauftragId);
            } catch (Exception e) {
                logger.logWarning("Fehler beim Prüfen des Hauptauftrag-Status: " + e.getMessage());
            }
        }
    }

    /**
     * Sums litres and container counts of the active productions under the given parent orders.
     * Container volumes are loaded once before the transaction, and IDs are queried in chunks. Per
     * production, only positions with status "Aktiv" and a quantity above 0 count. Example: 3
     * containers of a 5.0 l type plus 2 of a type without a volume give 5 containers and 15.0 l.
     */
    public ProduktionsmengenAggregation aggregiereMengenFuerHauptauftraege(List<Long> hauptauftragIds) throws SQLException {
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            // Null or empty input returns the empty aggregation without reading configuration or
            // database.
            return ProduktionsmengenAggregation.leer();
        }
        // Volumes come from the product configuration, not the database, so they are read outside
        // the transaction call.
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        return DBManager.inTransaction(conn -> {
            ProduktionspositionRepo positionRepo = new ProduktionspositionRepo();
            KategorieRepo kategorieRepo = new KategorieRepo();
            // Category names are loaded once per call and reused for every production.
            Map<Integer, String> kategorieNamen = ladeKategorieBezeichnungen(kategorieRepo, conn);
            Map<Long, Double> literByHa = new HashMap<>();
            Map<String, Double> literByVerarbeitung = new HashMap<>();
            Map<String, Double> literByRohstoff = new HashMap<>();
            // Single-element arrays hold the running totals because locals captured by the lambda
            // must be effectively final.
            double[] gesamtLiter = {0d};
            int[] gesamtGebinde = {0};
            // IDs go to the repository in chunks of at most 400. For example, 950 IDs give chunks
            // of 400, 400 and 150 via subList, which are views of the caller's list.
            final int chunkSize = 400;
            for (int offset = 0; offset < hauptauftragIds.size(); offset += chunkSize) {
                List<Long> chunk = hauptauftragIds.subList(offset, Math.min(offset + chunkSize, hauptauftragIds.size()));
                List<ProduktionRepo.ProduktionMitHauptauftrag> produktionen =
                        produktionRepo.findAktiveMitHauptauftragByHauptauftragIds(conn, chunk);
                // A chunk without productions skips the position query.
                if (produktionen.isEmpty()) {
                    continue;
                }
                List<Long> prodIds = new ArrayList<>(produktionen.size());
                for (ProduktionRepo.ProduktionMitHauptauftrag zeile : produktionen) {
                    prodIds.add(zeile.produktion().getProdId());
                }
                // Positions for the whole chunk are fetched in one call, keyed by production ID.
                Map<Long, List<ProduktionspositionDTO>> positionenByProd = positionRepo.findByProduktionIds(conn, prodIds);
                for (ProduktionRepo.ProduktionMitHauptauftrag zeile : produktionen) {
                    ProduktionDTO produktion = zeile.produktion();
                    // A production without positions gets an empty list and so contributes
                    // nothing.
                    List<ProduktionspositionDTO> positionen =
                            positionenByProd.getOrDefault(produktion.getProdId(), List.of());
                    double liter = 0d;
                    for (ProduktionspositionDTO pos : positionen) {
                        // The status must equal "Aktiv" exactly, case-sensitive; any other or null
                        // status is skipped.
                        if (!"Aktiv".equals(pos.getStatus())) {
                            continue;
                        }
                        if (pos.getMenge() == null || pos.getMenge() <= 0) {
                            continue;
                        }
                        // The container count also includes positions whose container has no known
                        // volume, so gesamtGebinde can grow while the litres stay 0.
                        gesamtGebinde[0] += pos.getMenge();
                        Double volumen = gebindeVolumen.get(pos.getGebindeId());
                        if (volumen != null && volumen > 0) {
                            liter += pos.getMenge().doubleValue() * volumen;
                        }
                    }
                    // Productions with no litres are left out of every litre map, including the
                    // per-parent-order map, so a parent order without measurable volume has no
                    // entry there.
                    if (liter <= 0d) {
                        continue;
                    }
                    gesamtLiter[0] += liter;
                    // merge with Double::sum adds litres when several productions share a parent
                    // order.
                    literByHa.merge(zeile.hauptauftragId(), liter, Double::sum);
                    // Buckets are keyed by display name, so two category IDs with the same name
                    // are merged into one bucket.
                    literByVerarbeitung.merge(
                            kategorieName(kategorieNamen, produktion.getVerarbeitungKategorieId()), liter, Double::sum);
                    literByRohstoff.merge(
                            kategorieName(kategorieNamen, produktion.getArtKategorieId()), liter, Double::sum);
                }
            }
            // The two category maps are sorted by litres; the per-parent-order map stays an
            // unsorted HashMap.
            return new ProduktionsmengenAggregation(
                    gesamtLiter[0],
                    gesamtGebinde[0],
                    literByHa,
                    sortiereLiterAbsteigend(literByVerarbeitung),
                    sortiereLiterAbsteigend(literByRohstoff));
        });
    }
    /**
     * Findet alle Produktions-IDs für einen Hauptauftrag.
     * 
     * @param hauptauftragId Hauptauftrag-ID
     * @return Liste von Produktions-IDs
     * @throws SQLException 
     */
    public List<Long> findProduktionsIdsByHauptauftrag(long hauptauftragId) throws SQLException {
        // IDs of 0 or below return an empty mutable list without a database call.
        if (hauptauftragId <= 0) {
            return new ArrayList<>();
        }
        return DBManager.inTransaction(conn -> produktionRepo.findProduktionsIdsByHauptauftrag(conn, hauptauftragId));
    }
    
    /**
     * Löscht alle Produktionen für einen Hauptauftrag (Soft Delete).
     * 
     * @param hauptauftragId Hauptauftrag-ID
     * @return Anzahl gelöschter Produktionen
     * @throws SQLException 
     */
    public int loescheProduktionenByHauptauftrag(long hauptauftragId) throws SQLException {
        // Unlike findProduktionsIdsByHauptauftrag, a non-positive ID is an error here, not an
        // empty result.
        if (hauptauftragId <= 0) {
            throw new IllegalArgumentException("Hauptauftrag-ID ist erforderlich");
        }
        // The ID list is read first in its own call, then each ID is checked for a delete lock.
        // The first lock aborts with IllegalStateException before anything is deleted, so the
        // delete is all or nothing with respect to locks.
        List<Long> produktionsIds = findProduktionsIdsByHauptauftrag(hauptauftragId);
        for (Long prodId : produktionsIds) {
            String sperre = begruendungLoeschenGesperrt(prodId);
            if (sperre != null) {
                throw new IllegalStateException(sperre);
            }
        }
        // An empty list skips the repository and yields 0; otherwise the count is whatever
        // softDeleteProduktionenByIds reports.
        int geloeschtCount = DBManager.inTransaction(conn -> {
            if (produktionsIds.isEmpty()) {
                return 0;
            }
            int count = produktionRepo.softDeleteProduktionenByIds(conn, produktionsIds);
            logger.logInfo(count + " Produktion(en) gelöscht für Hauptauftrag " + hauptauftragId);
            return count;
        });
        // Aktualisiere Charge-Status für alle geloeschten Produktionen
        if (!produktionsIds.isEmpty()) {
            // Charge refresh after the transaction call; the first exception ends the loop with a
            // warning, and the delete count is still returned.
            try {
                LosService chargeService = new LosService();
                for (Long prodId : produktionsIds) {
                    chargeService.aktualisiereChargeStatusNachProduktion(prodId);
                }
            } catch (Exception e) {
                logger.logWarning("Fehler beim Aktualisieren des Charge-Status: " + e.getMessage());
            }
        }
        return geloeschtCount;
    }
    
    /**
     * Findet die neueste Produktion für einen Auftrag.
     * Liefert null, wenn keine gefunden wird.
     * 
     * @param auftragId Auftrag-ID
     * @return ProduktionDTO oder null
     * @throws SQLException 
     */
    public ProduktionDTO findNeuesteByAuftrag(long auftragId) throws SQLException {
        // May return null when the order has no production.
        return DBManager.inTransaction(conn -> produktionRepo.findNeuesteByAuftrag(conn, auftragId));
    }

    /** Produzenten-Bemerkung der neuesten Produktion eines Auftrags. */
    public String getProduzentenBemerkungByAuftrag(long auftragId) throws SQLException {
        // Blank or whitespace-only remarks are returned as null; others are returned trimmed.
        return DBManager.inTransaction(conn -> {
            ProduktionDTO produktion = produktionRepo.findNeuesteByAuftrag(conn, auftragId);
            if (produktion == null) {
                return null;
            }
            String bemerkung = produktion.getBemerkung();
            return bemerkung != null && !bemerkung.trim().isEmpty() ? bemerkung.trim() : null;
        });
    }

    /** Aktualisiert die Produzenten-Bemerkung der neuesten Produktion eines Auftrags. */
    public boolean aktualisiereProduzentenBemerkungByAuftrag(long auftragId, String bemerkung) throws SQLException {
        // Normalises the new remark the same way, blank to null and otherwise trimmed. It writes
        // the whole DTO back with update and audits the old and new remark. Returns false without
        // writing when the order has no production.
        return DBManager.inTransaction(conn -> {
            ProduktionDTO produktion = produktionRepo.findNeuesteByAuftrag(conn, auftragId);
            if (produktion == null) {
                return false;
            }
            String alt = produktion.getBemerkung();
            String neu = bemerkung != null && !bemerkung.trim().isEmpty() ? bemerkung.trim() : null;
            produktion.setBemerkung(neu);
            produktionRepo.update(conn, produktion);
            AuditLogUtil.logUpdate("Tabelle_Produktion", String.valueOf(produktion.getProdId()), "Bemerkung", alt, neu);
            logger.logInfo("Produzenten-Bemerkung aktualisiert: Prod_ID " + produktion.getProdId());
            return true;
        });
    }

    /**
     * Alle Bemerkungen (Produktionsbemerkungen) der Produktionen eines Hauptauftrags für die Übersicht Produktionsbemerkungen.
     * Gruppiert pro Posten.
     * Keine doppelten Einträge mit identischem Text innerhalb eines Postens.
     */
    public String getProduktionsbemerkungenAnzeigeText(long hauptauftragId) throws SQLException {
        // The repository groups the texts by item ID, and the formatter turns them into '#<id>
        // <text>' lines.
        return DBManager.inTransaction(conn -> {
            Map<Long, List<String>> bemerkungen =
                    produktionRepo.findAlleBemerkungstexteByHauptauftrag(conn, hauptauftragId);
            return formatProduktionsbemerkungenAnzeigeText(bemerkungen);
        });
    }

    /**
     * Builds the remark overview in one transaction call: the parent order remark, then per order
     * its own remark and the deduplicated production remarks. Orders with neither are left out via
     * hasAnyBemerkung.
     */
    public BemerkungenUebersichtDTO ladeBemerkungenUebersicht(long hauptauftragId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // A missing parent order gives a null parent remark instead of an error.
            var hauptauftrag = hauptauftragRepo.findById(conn, hauptauftragId);
            String auftragBemerkung = hauptauftrag != null ? hauptauftrag.getBemerkung() : null;

            List<AuftragDTO> auftraege = auftragRepo.findByHauptauftrag(conn, hauptauftragId);
            Map<Long, List<String>> produzentByAuftrag =
                    produktionRepo.findProduzentenBemerkungstexteByHauptauftrag(conn, hauptauftragId);

            List<BemerkungenUebersichtDTO.PostenBemerkung> posten = new ArrayList<>();
            for (AuftragDTO auftrag : auftraege) {
                long auftragId = auftrag.getAuftragId();
                String kunde = auftrag.getBemerkung();
                // An order without production remarks has no map entry, so joinBemerkungsteile
                // receives null and returns null.
                String produzent = joinBemerkungsteile(produzentByAuftrag.get(auftragId));
                BemerkungenUebersichtDTO.PostenBemerkung eintrag =
                        new BemerkungenUebersichtDTO.PostenBemerkung(auftragId, kunde, produzent);
                if (eintrag.hasAnyBemerkung()) {
                    posten.add(eintrag);
                }
            }
            return new BemerkungenUebersichtDTO(hauptauftragId, auftragBemerkung, posten);
        });
    }

    /**
     * Trims the parts, drops null and blank ones, and removes exact duplicates while keeping
     * first-seen order, then joins them with newlines. Returns null when nothing remains. Example:
     * [" a", "b", "a ", ""] gives "a\nb".
     */
    private static String joinBemerkungsteile(List<String> teile) {
        if (teile == null || teile.isEmpty()) {
            return null;
        }
        LinkedHashSet<String> distinct = new LinkedHashSet<>();
        for (String teil : teile) {
            if (teil == null) {
                continue;
            }
            String trimmed = teil.trim();
            if (!trimmed.isEmpty()) {
                distinct.add(trimmed);
            }
        }
        if (distinct.isEmpty()) {
            return null;
        }
        return String.join("\n", distinct);
    }

    /**
     * Matches a display line made of '#', digits, an optional colon and the text. Group 1 is the
     * item ID, group 2 the rest. Example: "#2: Muster" and "#2 Muster" both give 2 and "Muster".
     */
    private static final Pattern BEMERKUNG_ANZEIGE_ZEILE = Pattern.compile("^#(\\d+)\\s*:?\\s*(.*)$");

    /**
     * Counterpart of parseProduktionsbemerkungenAnzeigeText. Each distinct trimmed text becomes
     * its own line '#<id> <text>', in map and list order. Example: {2: ["x", "x", "y"]} gives "#2
     * x\n#2 y". Returns null when no text remains. Package-private and static, so it needs no
     * service instance.
     */
    static String formatProduktionsbemerkungenAnzeigeText(Map<Long, List<String>> bemerkungenByPosten) {
        if (bemerkungenByPosten == null || bemerkungenByPosten.isEmpty()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<Long, List<String>> entry : bemerkungenByPosten.entrySet()) {
            long postenId = entry.getKey();
            List<String> teile = entry.getValue();
            // A null list for an item is skipped instead of failing.
            if (teile == null) {
                continue;
            }
            LinkedHashSet<String> distinct = new LinkedHashSet<>();
            for (String teil : teile) {
                if (teil == null) {
                    continue;
                }
                String trimmed = teil.trim();
                if (!trimmed.isEmpty()) {
                    distinct.add(trimmed);
                }
            }
            for (String text : distinct) {
                // A newline is added only between lines, so the result has no leading or trailing
                // line break.
                if (result.length() > 0) {
                    result.append('\n');
                }
                result.append('#').append(postenId).append(' ').append(text);
            }
        }
        return result.length() > 0 ? result.toString() : null;
    }

    /**
     * Zerlegt Zeilen wie {@code #2 Muster} in Posten-ID und Bemerkungstext.
     */
    public static Map<Long, String> parseProduktionsbemerkungenAnzeigeText(String anzeigeText) {
        // Lines that do not match the pattern are dropped silently; lines for the same ID are
        // joined with newlines in order. Example: "#2 a\nfoo\n#2 b\n#3" gives {2: "a\nb"}, and
        // item 3 is dropped because its text is empty.
        Map<Long, StringBuilder> grouped = new LinkedHashMap<>();
        if (anzeigeText == null || anzeigeText.trim().isEmpty()) {
            // Empty input returns the immutable Map.of(), while other inputs return a mutable
            // LinkedHashMap.
            return Map.of();
        }
        // \R splits on any line break sequence, so both \n and \r\n input work.
        for (String line : anzeigeText.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            Matcher matcher = BEMERKUNG_ANZEIGE_ZEILE.matcher(trimmed);
            if (matcher.matches()) {
                // A run of digits beyond the long range makes Long.parseLong throw
                // NumberFormatException.
                long postenId = Long.parseLong(matcher.group(1));
                String inhalt = matcher.group(2).trim();
                // Repeated IDs append to the same block, keeping the order in which each ID first
                // appeared.
                StringBuilder block = grouped.computeIfAbsent(postenId, id -> new StringBuilder());
                if (block.length() > 0) {
                    block.append('\n');
                }
                block.append(inhalt);
            }
        }
        Map<Long, String> result = new LinkedHashMap<>();
        for (Map.Entry<Long, StringBuilder> entry : grouped.entrySet()) {
            // The text is trimmed again, so an item whose lines were all empty ends up blank and
            // is left out.
            String text = entry.getValue().toString().trim();
            if (!text.isEmpty()) {
                result.put(entry.getKey(), text);
            }
        }
        return result;
    }

    /**
     * Prüft, ob für einen Auftrag bereits eine Produktion existiert.
     * 
     * @param auftragId Auftrag-ID
     * @return true wenn Produktion existiert
     * @throws SQLException 
     */
    public boolean existiertFuerAuftrag(long auftragId) throws SQLException {
        // Existence check in its own transaction call; the answer can change before a later write.
        return DBManager.inTransaction(conn -> produktionRepo.existiertFuerAuftrag(conn, auftragId));
    }
    
    /**
     * Findet Prod_ID für einen bestimmten Auftrag.
     * 
     * @param auftragId Auftrag-ID
     * @return Prod_ID
     * @throws SQLException 
     */
    public long findProdIdByAuftrag(long auftragId) throws SQLException {
        // The repository's result is returned as is; this method does not check it for 0 or below.
        return DBManager.inTransaction(conn -> produktionRepo.findProdIdByAuftrag(conn, auftragId));
    }
    
    /**
     * Aktualisiert eine Produktion basierend auf Auftrag-ID.
     * 
     * @param auftragId Auftrag-ID
     * @param dto ProduktionDTO mit aktualisierten Werten
     * @throws SQLException 
     * @throws IllegalArgumentException wenn dto null ist
     */
    public void aktualisiereByAuftrag(long auftragId, ProduktionDTO dto) throws SQLException {
        // No ID check is made on auftragId here; only the DTO must not be null.
        if (dto == null) {
            throw new IllegalArgumentException("Produktion darf nicht null sein");
        }
        // Updates by order ID, then reads the production ID again for the audit entry; the audit
        // step is skipped when that lookup returns 0 or less.
        DBManager.inTransaction(conn -> {
            produktionRepo.updateByAuftrag(conn, auftragId, dto);
            long prodId = produktionRepo.findProdIdByAuftrag(conn, auftragId);
            if (prodId > 0) {
                AuditLogUtil.logUpdate("Tabelle_Produktion", String.valueOf(prodId), "Record", null, "aktualisiert");
            }
            logger.logInfo("Produktion aktualisiert für Auftrag_ID: " + auftragId);
            return null;
        });
    }
    
    /**
     * Findet alle Produktionen mit ChargenID UND Kundenzuordnung.
     * 
     * @return Liste der Produktionen
     * @throws SQLException
     */
    public List<Map<String, Object>> findeMitChargeUndKunde() throws SQLException {
        // Unpaged variant with deleted and archived rows excluded, limit -1 and offset 0; only
        // rows() is returned.
        return findeMitChargeUndKundePage(false, -1, 0).rows();
    }

    /**
     * Filterless overload: search text, status filter and year are passed on as null.
     */
    public repo.ProduktionRepo.ProduktionPage findeMitChargeUndKundePage(boolean includeDeletedArchived, int limit, int offset) throws SQLException {
        return findeMitChargeUndKundePage(includeDeletedArchived, limit, offset, null, null, null);
    }

    /**
     * All criteria are forwarded unchanged to findeMitChargeUndKundePaged in one transaction call.
     */
    public repo.ProduktionRepo.ProduktionPage findeMitChargeUndKundePage(boolean includeDeletedArchived, int limit, int offset,
                                                                          String searchText, String statusFilter, Integer jahr) throws SQLException {
        return DBManager.inTransaction(conn ->
                produktionRepo.findeMitChargeUndKundePaged(conn, includeDeletedArchived, limit, offset, searchText, statusFilter, jahr)
        );
    }
    
    /**
     * Findet die Abnehmer (Kunden und Endproduktionen) für eine Charge.
     * 
     * @param chargeId Chargen-ID
     * @return Liste von Maps mit 'typ' ("Kunde" oder "Verbrauchsware") und 'name'
     * @throws SQLException 
     */
    public List<Map<String, Object>> findeAbnehmerFuerCharge(String chargeId) throws SQLException {
        // The charge ID is passed to the repository as given.
        return DBManager.inTransaction(conn -> produktionRepo.findeAbnehmerFuerCharge(conn, chargeId));
    }
    
    /**
     * Findet alle Eigenproduktionen mit ChargeNr (Chargen-ID), die noch nicht in Endprodukten eingesetzt wurden.
     * 
     * @return Liste von Maps mit allen Feldern von Tabelle_Produktion, plus:
     *         - auftragsmenge, auftragtyp
     *         - verarbeitungKategorieBezeichnung (Bezeichnung statt ID)
     *         - artKategorieBezeichnung (Bezeichnung statt ID)
     * @throws SQLException 
     */
    public List<Map<String, Object>> findEigenproduktionenOhneEinsatz() throws SQLException {
        return DBManager.inTransaction(conn -> produktionRepo.findEigenproduktionenOhneEinsatz(conn));
    }
    
    /**
     * Findet alle Produktionen für die Export-Übersicht.
     * 
     * @return Liste von Maps mit allen Feldern von Tabelle_Produktion, plus:
     *         - auftragsmenge, auftragtyp
     *         - verarbeitungKategorieBezeichnung (Bezeichnung statt ID)
     *         - artKategorieBezeichnung (Bezeichnung statt ID)
     *         - kundenName, kundenOrt
     *         - chargeNr (Chargen-ID)
     *         - konventionell (aus Tabelle_Ernte über Tabelle_Auftrag)
     * @throws SQLException 
     */
    public List<Map<String, Object>> findeExportUebersicht() throws SQLException {
        return DBManager.inTransaction(conn -> produktionRepo.findeExportUebersicht(conn));
    }
    
    /**
     * Ermittelt den Produktionstyp für eine Charge.
     * 
     * @param chargeId Chargen-ID
     * @return Produktionstyp ("Eigenproduktion" oder "Dienstleistung") oder null wenn nicht gefunden
     * @throws SQLException 
     */
    public String getProduktionstypByChargeId(String chargeId) throws SQLException {
        // May return null when no production matches the charge.
        return DBManager.inTransaction(conn -> produktionRepo.getProduktionstypByChargeId(conn, chargeId));
    }
    
    /**
     * Berechnet die totale Litermenge für eine Charge.
     * 
     * @param chargeId Chargen-ID
     * @return Totale Litermenge in Litern
     * @throws SQLException 
     */
    public Double berechneTotaleLitermenge(String chargeId) throws SQLException {
        // Lade Gebinde-Informationen
        Map<Integer, Double> gebindeIdToVolumen = ladeGebindeVolumenMap();
        
        // Lade Produktionspositionen für die Charge
        List<Map<String, Object>> rows = DBManager.inTransaction(conn -> produktionRepo.ladeGebindeMengenFuerCharge(conn, chargeId));
        
        // Sums count times volume per row. Rows with a null ID or count, or a container without a
        // positive volume, add nothing. Example: rows (container 4, 10) and (container 7, 3) with
        // volumes 5.0 and 20.0 give 10*5.0 + 3*20.0 = 110.0. A charge without rows yields 0.0, not
        // null.
        Double gesamtMenge = 0.0;
        
        for (Map<String, Object> row : rows) {
            // Both row values are cast to Integer, so the repository must deliver them as Integer
            // or the cast throws ClassCastException.
            Integer gebindeId = (Integer) row.get("gebindeId");
            Integer anzahlGebinde = (Integer) row.get("anzahlGebinde");
            
            if (gebindeId != null && anzahlGebinde != null) {
                Double volumen = gebindeIdToVolumen.get(gebindeId);
                if (volumen != null && volumen > 0) {
                    gesamtMenge += anzahlGebinde * volumen;
                }
            }
        }
        
        return gesamtMenge;
    }
    
    /**
     * Findet alle gelöschten oder archivierten Produktionen mit ChargeNr und Kundendaten aus Verbrauch.
     * 
     * @return Liste von Maps mit Produktions-Feldern von Tabelle_Produktion, 
     *         Produktionstyp aus Tabelle_Verbrauchsgrund, sowie Kundendaten (name, ort, datum)
     * @throws SQLException 
     */
    public List<Map<String, Object>> findeGeloeschteUndArchivierteMitChargeUndKunde() throws SQLException {
        return DBManager.inTransaction(conn -> produktionRepo.findeGeloeschteUndArchivierteMitChargeUndKunde(conn));
    }
    
    /**
     * Findet alle gelöschten oder archivierten Produktionen (ohne Kundeninfo).
     * 
     * @return Liste von Maps mit Produktions-Feldern von Tabelle_Produktion und Produktionstyp
     * @throws SQLException 
     */
    public List<Map<String, Object>> findeGeloeschteUndArchivierte() throws SQLException {
        return DBManager.inTransaction(conn -> produktionRepo.findeGeloeschteUndArchivierte(conn));
    }
    
    /**
     * Stellt eine gelöschte oder archivierte Produktion wieder her.
     * 
     * @param prodId Die Prod_ID der Produktion
     * @throws SQLException 
     */
    public void wiederherstelleProduktion(long prodId) throws SQLException {
        // Access check first, then the ID check.
        AccessControl.requireWriteAccess();
        if (prodId <= 0) {
            throw new IllegalArgumentException("Prod_ID ist erforderlich");
        }
        
        // The audit entry records the old value only as the placeholder text 'archived/deleted'
        // and the new value as null.
        DBManager.inTransaction(conn -> {
            produktionRepo.wiederherstelleProduktion(conn, prodId);
            AuditLogUtil.logUpdate("Tabelle_Produktion", String.valueOf(prodId), "DeleteStatus", "archived/deleted", null);
            logger.logInfo("Produktion " + prodId + " wurde wiederhergestellt");
            return null;
        });
        
        // Aktualisiere Charge-Status nach der Wiederherstellung
        try {
            LosService chargeService = new LosService();
            chargeService.aktualisiereChargeStatusNachProduktion(prodId);
        } catch (Exception e) {
            logger.logWarning("Fehler beim Aktualisieren des Charge-Status: " + e.getMessage());
        }
    }
    
    /**
     * Archiviert eine Produktion.
     * 
     * @param prodId Die Prod_ID der Produktion
     * @throws SQLException 
     */
    public void archiviereProduktion(long prodId) throws SQLException {
        AccessControl.requireWriteAccess();
        if (prodId <= 0) {
            throw new IllegalArgumentException("Prod_ID ist erforderlich");
        }
        
        DBManager.inTransaction(conn -> {
            produktionRepo.archiviereProduktion(conn, prodId);
            // The audit's new value is the literal text 'CURRENT_TIMESTAMP', not the stored time.
            AuditLogUtil.logUpdate("Tabelle_Produktion", String.valueOf(prodId), "ArchiviertAm", null, "CURRENT_TIMESTAMP");
            logger.logInfo("Produktion " + prodId + " wurde archiviert");
            return null;
        });
        
        // Aktualisiere Charge-Status nach der Archivierung
        try {
            LosService chargeService = new LosService();
            chargeService.aktualisiereChargeStatusNachProduktion(prodId);
        } catch (Exception e) {
            logger.logWarning("Fehler beim Aktualisieren des Charge-Status: " + e.getMessage());
        }
    }

    /** Entfernt das Archivdatum einer Produktion. */
    public void archivierungAufheben(long prodId) throws SQLException {
        AccessControl.requireWriteAccess();
        if (prodId <= 0) {
            throw new IllegalArgumentException("Prod_ID ist erforderlich");
        }
        // The audit records the old value as the text 'gesetzt' and the new value as null; no info
        // log line is written here.
        DBManager.inTransaction(conn -> {
            produktionRepo.archivierungAufheben(conn, prodId);
            AuditLogUtil.logUpdate("Tabelle_Produktion", String.valueOf(prodId), "ArchiviertAm", "gesetzt", null);
            return null;
        });
        // The charge status is refreshed because the archive state of the production changed.
        try {
            new LosService().aktualisiereChargeStatusNachProduktion(prodId);
        } catch (Exception e) {
            logger.logWarning("Fehler beim Aktualisieren des Charge-Status: " + e.getMessage());
        }
    }
    
    /**
     * Findet alle Produktionen mit Kunden-Informationen (ProId, Datum, KuName, PLZ, Ort, ChgNr).
     * 
     * @return Liste von Maps mit den Produktionsdaten
     * @throws SQLException 
     */
    public List<Map<String, Object>> findeAlleMitKundenInfo() throws SQLException {
        // One repository call returning every row with customer data.
        return DBManager.inTransaction(conn -> produktionRepo.findeAlleMitKundenInfo(conn));
    }
    
    /**
     * Findet Produktionen mit Kunden-Informationen, optional nach Produktionsdatum gefiltert.
     * 
     * @param vonInclusive untere Grenze (inklusive) oder null für keine untere Grenze
     * @param bisExclusive obere Grenze (exklusiv) oder null für keine obere Grenze
     * @return Liste von Maps mit den Produktionsdaten
     * @throws SQLException 
     */
    public List<Map<String, Object>> findeAlleMitKundenInfoGefiltert(Timestamp vonInclusive, Timestamp bisExclusive) throws SQLException {
        // Unpaged variant: limit -1 and offset 0, keeping only rows().
        return findeAlleMitKundenInfoGefiltertPage(vonInclusive, bisExclusive, -1, 0).rows();
    }

    public repo.ProduktionRepo.ProduktionPage findeAlleMitKundenInfoGefiltertPage(Timestamp vonInclusive, Timestamp bisExclusive, int limit, int offset) throws SQLException {
        // Null bounds are passed on as given; per the Javadoc of the unpaged variant, null means
        // no bound on that side.
        return DBManager.inTransaction(conn ->
                produktionRepo.findeAlleMitKundenInfoGefiltertPaged(conn, vonInclusive, bisExclusive, limit, offset)
        );
    }

    public List<Integer> findeVerfuegbareJahreMitKundenInfo() throws SQLException {
        // Years for the year filter of the customer-info list.
        return DBManager.inTransaction(conn -> produktionRepo.findeVerfuegbareJahreMitKundenInfo(conn));
    }
    
    /**
     * Prüft für mehrere Hauptaufträge, ob deren neueste aktive Produktion (ProdId) bereits 
     * freigegeben und vollständig rückverfolgbar ist (Charge UND Gebinde vorhanden)
     * oder der Hauptauftrag schreibgeschützt ist.
     * 
     * @param hauptauftragIds Liste von Hauptauftrag-IDs
     * @return Map mit Hauptauftrag-ID als Key und Boolean (gesperrt ja/nein) als Value
     * @throws SQLException 
     */
    public Map<Long, Boolean> findeGesperrtStatusByHauptauftragIds(List<Long> hauptauftragIds) throws SQLException {
        // Null or empty input gives an empty mutable HashMap without touching the database.
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return new HashMap<>();
        }
        
        // The repository map is the base and is then overwritten with true for each read-only
        // parent order, so read-only wins over the release-based result. IDs missing from both
        // stay absent.
        return DBManager.inTransaction(conn -> {
            Map<Long, Boolean> map = produktionRepo.findeGesperrtStatusByHauptauftragIds(conn, hauptauftragIds);
            mergeSchreibschutzAusAuftragStatusFuerHauptauftraege(conn, map, hauptauftragIds);
            return map;
        });
    }

    
    /**
     * Prüft für alle Unteraufträge eines Hauptauftrags, ob deren neueste aktive Produktion freigegeben ist
     * oder der Unterauftrag schreibgeschützt ist.
     * 
     * @param hauptauftragId Die Hauptauftrag-ID
     * @return Map mit Auftrag_ID als Key und Boolean (gesperrt) als Value
     * @throws SQLException 
     */
    public Map<Long, Boolean> findeGesperrtStatusBySubauftrag(long hauptauftragId) throws SQLException {
        // Same pattern per sub order: a release-based map from the repository, then true for each
        // sub order whose status is read-only.
        return DBManager.inTransaction(conn -> {
            Map<Long, Boolean> map = produktionRepo.findeGesperrtStatusBySubauftrag(conn, hauptauftragId);
            List<AuftragDTO> subs = auftragRepo.findByHauptauftrag(conn, hauptauftragId);
            for (AuftragDTO sub : subs) {
                if (sub == null || !AuftragStatus.istSchreibgeschuetzt(sub.getStatus())) {
                    continue;
                }
                map.put(sub.getAuftragId(), true);
            }
            return map;
        });
    }

    /**
     * Befüllt die Sperr-Map für Auftragstabellen (Edit-Button / Überspringen beim Kopieren)
     * mit einem einzigen Bulk-Aufruf pro Hauptauftrag und inkl. Schreibschutz nach Auftrag-Status.
     */
    public void fuelleSubGesperrtMap(Map<Integer, Boolean> target, long hauptauftragId, List<AuftragDTO> subauftraege)
            throws SQLException {
        // A null target leaves nothing to fill, so the method returns without any database call.
        if (target == null) {
            return;
        }
        // Each known sub order starts as unlocked (false), so orders missing from the bulk result
        // still get an explicit entry.
        if (subauftraege != null) {
            for (AuftragDTO sub : subauftraege) {
                target.put((int) sub.getAuftragId(), false);
            }
        }
        // Database results override the defaults. A null value becomes false through
        // Boolean.TRUE.equals, and the long keys are narrowed to int.
        Map<Long, Boolean> bulk = findeGesperrtStatusBySubauftrag(hauptauftragId);
        for (Map.Entry<Long, Boolean> entry : bulk.entrySet()) {
            target.put(entry.getKey().intValue(), Boolean.TRUE.equals(entry.getValue()));
        }
        // The status from the caller's DTOs is applied last, so a read-only DTO status wins even
        // when the database said unlocked. Example: sub order 12 with bulk false but a read-only
        // status ends as true.
        if (subauftraege != null) {
            for (AuftragDTO sub : subauftraege) {
                if (sub != null && AuftragStatus.istSchreibgeschuetzt(sub.getStatus())) {
                    target.put((int) sub.getAuftragId(), true);
                }
            }
        }
    }

    /**
     * Sets true for every ID the repository reports as read-only among the given parent orders; it
     * never sets false, so existing true entries stay.
     */
    private void mergeSchreibschutzAusAuftragStatusFuerHauptauftraege(
            Connection conn,
            Map<Long, Boolean> map,
            List<Long> hauptauftragIds) throws SQLException {
        if (map == null || hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return;
        }
        for (Long haId : hauptauftragRepo.findeSchreibgeschuetzteIds(conn, hauptauftragIds)) {
            if (haId != null) {
                map.put(haId, true);
            }
        }
    }
    
    /**
     * Findet die Kunden-ID für eine Produktion über Auftrag und Hauptauftrag.
     * @param prodId Produktions-ID
     * @return Kunden-ID oder null falls nicht gefunden
     * @throws SQLException 
     */
    public Integer findeKundenIdFuerProduktion(long prodId) throws SQLException {
        // Returns null when no customer is found along the production, order and parent order
        // chain.
        return DBManager.inTransaction(conn -> produktionRepo.findeKundenIdFuerProduktion(conn, prodId));
    }
    
    /**
     * Lädt alle relevanten Kennzahlen für eine Produktion direkt aus der Datenbank.
     * 
     * @param prodId Produktions-ID
     * @return Map mit allen Feldern aus Tabelle_Produktion (inkl. EinsatzCharge, EinsatzBemerkung)
     * @throws SQLException 
     */
    public Map<String, Object> findeVollstaendigeDetails(long prodId) throws SQLException {
        // The repository builds the detail map, including the charge input fields named in the
        // Javadoc.
        return DBManager.inTransaction(conn -> produktionRepo.findeVollstaendigeDetails(conn, prodId));
    }
    
    /**
     * Löscht eine Produktion endgültig aus der Datenbank.
     * 
     * @param prodId Die Prod_ID der Produktion
     * @throws SQLException 
     */
    public void loescheProduktionEndgueltig(long prodId) throws SQLException {
        // Hard delete. Besides the delete, only a log line is written.
        AccessControl.requireWriteAccess();
        if (prodId <= 0) {
            throw new IllegalArgumentException("Prod_ID ist erforderlich");
        }
        DBManager.inTransaction(conn -> {
            produktionRepo.loescheProduktionEndgueltig(conn, prodId);
            logger.logInfo("Produktion " + prodId + " wurde endgültig gelöscht");
            return null;
        });
    }
    
    /**
     * Fügt eine Spalte zu einer Tabelle hinzu.
     * 
     * @param tabelle Tabellen-Name
     * @param spalte Spalten-Name
     * @param spaltenDefinition SQL-Definition der Spalte
     * @throws SQLException 
     */
    public void fuegeSpalteHinzu(String tabelle, String spalte, String spaltenDefinition) throws SQLException {
        // Adds a column through the repository inside a transaction call; table, column and
        // definition are passed through as given.
        DBManager.inTransaction(conn -> {
            produktionRepo.fuegeSpalteHinzu(conn, tabelle, spalte, spaltenDefinition);
            logger.logInfo("Spalte " + spalte + " zur Tabelle " + tabelle + " hinzugefügt");
            return null;
        });
    }
    
    /**
     * Findet Liter für eine Produktion (Summe der Gebinde-Mengen).
     * 
     * @param prodId Produktions-ID
     * @return Liter oder null
     */
    public Double findeLiter(int prodId) throws SQLException {
        // Returns the repository value unchanged, which may be null.
        return DBManager.inTransaction(conn -> produktionRepo.findeLiter(conn, prodId));
    }
    
    /**
     * Liest den Freigabestatus einer Produktion über den ProduktionsfreigabeService.
     */
    public boolean istFreigegeben(long prodId) throws SQLException {
        // A null status from ProduktionsfreigabeService counts as not released.
        Boolean status = new ProduktionsfreigabeService().getFreigabeStatus(prodId);
        return Boolean.TRUE.equals(status);
    }

    /**
     * Löschen nur auf Posten-Ebene und nicht bei freigegebener Produktion oder schreibgeschütztem Auftrag/Hauptauftrag.
     *
     * @return Meldungstext oder {@code null}, wenn für diesen Posten gelöscht werden darf
     */
    public String begruendungLoeschenGesperrt(long prodId) throws SQLException {
        // Checks run in a fixed order and the first hit's message is returned: missing ID,
        // released, production not found, production status read-only, order read-only, parent
        // order read-only. The release check runs before and outside the transaction call.
        if (prodId <= 0) {
            return "Für diesen Posten ist noch keine Produktion erfasst.";
        }
        if (istFreigegeben(prodId)) {
            return "Löschen nicht möglich – die Produktion ist freigegeben.";
        }
        return DBManager.inTransaction(conn -> {
            ProduktionDTO p = produktionRepo.findById(conn, prodId);
            if (p == null) {
                return "Produktion wurde nicht gefunden.";
            }
            // The production's own status is tested with the same read-only rule as orders.
            if (AuftragStatus.istSchreibgeschuetzt(p.getStatus())) {
                return LOESCHEN_SPERRE_SCHREIBSCHUTZ;
            }
            // A missing order does not lock the delete; only the checks that find a record can
            // block it.
            AuftragDTO a = auftragRepo.findById(conn, p.getAuftragId());
            if (a != null && AuftragStatus.istSchreibgeschuetzt(a.getStatus())) {
                return LOESCHEN_SPERRE_SCHREIBSCHUTZ;
            }
            // Skipped when the order is missing or has no parent order.
            if (a != null && a.getHauptauftragId() != null) {
                var h = hauptauftragRepo.findById(conn, a.getHauptauftragId());
                if (h != null && AuftragStatus.istSchreibgeschuetzt(h.getStatus())) {
                    return LOESCHEN_SPERRE_SCHREIBSCHUTZ;
                }
            }
            return null;
        });
    }

    /**
     * Boolean shortcut over the lock reason; any non-null message counts as locked.
     */
    public boolean istLoeschenGesperrtFuerProduktion(long prodId) throws SQLException {
        return begruendungLoeschenGesperrt(prodId) != null;
    }

    /**
     * True only for a change from active to deleted or archived: the new DTO must be deleted or
     * archived and the stored one must not be. Example: stored active and new DeleteStatus
     * 'deleted' gives true; stored already archived gives false.
     */
    private static boolean wirdAlsGeloeschtMarkiert(ProduktionDTO bisher, ProduktionDTO neu) {
        boolean neuGeloescht = IdFilterUtils.isSoftDeletedOrArchived(neu.getDeleteStatus(), neu.getArchiviertAm());
        if (!neuGeloescht) {
            return false;
        }
        return !IdFilterUtils.isSoftDeletedOrArchived(bisher.getDeleteStatus(), bisher.getArchiviertAm());
    }
    
    /**
     * Prüft, ob ein Posten vollständig rückverfolgbar anhand Charge und Gebinde ist.
     * 
     * @param prodId Produktions-ID
     * @return true wenn "Charge" (Chargen-ID) UND "Gebinde" existieren
     * @throws SQLException 
     */
    public boolean istVollstaendigRueckverfolgbar(long prodId) throws SQLException {
        // Traceability means charge and containers both exist, as the repository decides.
        return DBManager.inTransaction(conn -> produktionRepo.istVollstaendigRueckverfolgbar(conn, prodId));
    }
    
    /**
     * Prüft, ob eine Produktion kanonisch "freigegeben und vollständig rückverfolgbar" ist.
     * 
     * @param prodId Produktions-ID
     * @return true wenn freigegeben UND vollständig rückverfolgbar (Gebinde UND Charge vorhanden)
     * @throws SQLException 
     */
    public boolean istFreigegebenUndVollstaendig(long prodId) throws SQLException {
        // Short-circuits: traceability is queried only when the production is released.
        return istFreigegeben(prodId) && istVollstaendigRueckverfolgbar(prodId);
    }

    /**
     * Einheitliche Schreibschutz-Regel für Produktion:
     * freigegeben+vollständig ODER Auftrag schreibgeschützt (Status).
     */
    public boolean istBearbeitungGesperrtFuerProduktion(long prodId) throws SQLException {
        // Release plus traceability locks first; otherwise the order status decides. An unknown
        // production counts as not locked. Only the order's status is checked here, not the
        // production's own status or the parent order.
        if (istFreigegebenUndVollstaendig(prodId)) {
            return true;
        }
        return DBManager.inTransaction(conn -> {
            ProduktionDTO p = produktionRepo.findById(conn, prodId);
            if (p == null) {
                return false;
            }
            AuftragDTO a = auftragRepo.findById(conn, p.getAuftragId());
            return a != null && AuftragStatus.istSchreibgeschuetzt(a.getStatus());
        });
    }

    /**
     * Gleiche Schreibschutz-Regel wie bei der Produktion, angewendet via neuester Produktion des Auftrags.
     */
    public boolean istBearbeitungGesperrtFuerAuftrag(long auftragId) throws SQLException {
        // The order status is checked first in its own transaction call. Only if that does not
        // lock is the newest production checked, through separate calls to findNeuesteByAuftrag
        // and istFreigegebenUndVollstaendig.
        if (DBManager.inTransaction(conn -> {
            AuftragDTO a = auftragRepo.findById(conn, auftragId);
            if (a != null && AuftragStatus.istSchreibgeschuetzt(a.getStatus())) {
                return true;
            }
            return false;
        })) {
            return true;
        }
        return checkNeuesteProduktionGesperrt(auftragId);
    }

    /**
     * An order without a production counts as not locked.
     */
    private boolean checkNeuesteProduktionGesperrt(long auftragId) throws SQLException {
        ProduktionDTO p = findNeuesteByAuftrag(auftragId);
        return p != null && istFreigegebenUndVollstaendig(p.getProdId());
    }

    /**
     * Pauschal-Sperre für Hauptauftrag-Hauptzeile; Unterposten werden in der UI einzeln geprüft
     * via {@link #findeGesperrtStatusByHauptauftragIds(List)} bzw. {@link #istBearbeitungGesperrtFuerAuftrag}.
     */
    public boolean istBearbeitungGesperrtFuerHauptauftrag(long hauptauftragId) throws SQLException {
        // Reuses the bulk lookup with a one-element list; a missing or false entry counts as not
        // locked.
        Map<Long, Boolean> map = findeGesperrtStatusByHauptauftragIds(List.of(hauptauftragId));
        return Boolean.TRUE.equals(map.get(hauptauftragId));
    }

    /**
     * Maps container ID to volume from the product configuration. Entries without ID or quantity
     * are skipped, and quantities are used as Double or parsed from their text. Values of 0 or
     * below are dropped, and so are unparsable ones, with a debug log. Example: {id 3, menge
     * "0.75"} maps 3 to 0.75.
     */
    private static Map<Integer, Double> ladeGebindeVolumenMap() {
        Map<Integer, Double> gebindeIdToVolumen = new HashMap<>();
        List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
        for (Map<String, Object> gebindeItem : alleGebinde) {
            // The ID is cast to Integer, so the configuration must supply it as Integer; this cast
            // is outside the try block.
            Integer id = (Integer) gebindeItem.get("id");
            Object mengeObj = gebindeItem.get("menge");
            if (id == null || mengeObj == null) {
                continue;
            }
            try {
                Double volumen = mengeObj instanceof Double
                        ? (Double) mengeObj
                        : Double.parseDouble(mengeObj.toString());
                if (volumen != null && volumen > 0) {
                    gebindeIdToVolumen.put(id, volumen);
                }
            } catch (Exception e) {
                LogManager.getInstance().logDebug(
                        "Gebinde-Volumen nicht parsebar für ID " + id + ": " + e.getMessage());
            }
        }
        return gebindeIdToVolumen;
    }

    /**
     * The display name is the trimmed bezeichnung, falling back to the trimmed konto when that is
     * empty. Rows with a non-numeric kategorieId or no name at all are skipped.
     */
    private static Map<Integer, String> ladeKategorieBezeichnungen(KategorieRepo kategorieRepo, java.sql.Connection conn)
            throws SQLException {
        Map<Integer, String> namen = new HashMap<>();
        for (Map<String, Object> row : kategorieRepo.findAllOrdered(conn)) {
            Object idObj = row.get("kategorieId");
            if (!(idObj instanceof Number)) {
                continue;
            }
            String bezeichnung = row.get("bezeichnung") != null
                    ? row.get("bezeichnung").toString().trim()
                    : "";
            if (bezeichnung.isEmpty() && row.get("konto") != null) {
                bezeichnung = row.get("konto").toString().trim();
            }
            if (!bezeichnung.isEmpty()) {
                namen.put(((Number) idObj).intValue(), bezeichnung);
            }
        }
        return namen;
    }

    /**
     * A null ID becomes 'ohne Zuordnung'; an ID without a usable name becomes 'Kategorie #<id>',
     * for example 'Kategorie #9'.
     */
    private static String kategorieName(Map<Integer, String> namen, Integer kategorieId) {
        if (kategorieId == null) {
            return "ohne Zuordnung";
        }
        String name = namen.get(kategorieId);
        return name != null && !name.isBlank() ? name : "Kategorie #" + kategorieId;
    }

    /**
     * Orders entries by litres descending, breaking ties by name ascending, and keeps that order
     * in a LinkedHashMap. Example: {B: 5, A: 5, C: 9} gives C, A, B. The merge function is never
     * used, because the source keys are already unique.
     */
    private static Map<String, Double> sortiereLiterAbsteigend(Map<String, Double> source) {
        return source.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (a, b) -> a,
                        LinkedHashMap::new));
    }
}
