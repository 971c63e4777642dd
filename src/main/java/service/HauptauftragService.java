package service;

import core.AccessControl;
import core.Config;
import core.DBManager;
import core.ErpTransferConfig;

import dto.AuftragDTO;
import dto.HauptauftragDTO;
import dto.ProduktionDTO;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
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
import util.DatabaseCache;
import util.LogManager;

/**
 * Service fuer Hauptauftrag-Operationen.
 */
public class HauptauftragService {

    private static final LogManager logger = LogManager.getInstance();
    private final HauptauftragRepo hauptauftragRepo = new HauptauftragRepo();
    private final AuftragRepo auftragRepo = new AuftragRepo();
    private final HerkunftRepo herkunftRepo = new HerkunftRepo();
    private final ProduktionRepo produktionRepo = new ProduktionRepo();
    private final DatabaseCache dbCache = DatabaseCache.getInstance();

    /** Einheitliche Cache-Dauer fuer gecachte DB-Findeoperationen (Sekunden). */
    private static final int EXISTENZ_CACHE_TTL = 60;

    public static final String ABBRUCHGRUND_TIMEOUT = "Timeout";
    public static final String ABBRUCHGRUND_ADMIN = "Admin-Abbruch";
    public static final String ABBRUCHGRUND_EXIT = "Exit-Abbruch";
    public static final String ABBRUCHGRUND_KUNDE = "Kundenabbruch";
    public static final String ABBRUCHGRUND_ZURUECK = "Zur\u00fcck zum Start";

    /**
     * Liefert Hauptauftrag nach ID (cached).
     */
    public HauptauftragDTO findById(long hauptauftragId) throws SQLException {
        // The key format must match invalidiereFindByIdCache. With a different prefix there, stale
        // entries would remain for up to EXISTENZ_CACHE_TTL seconds.
        String cacheKey = "hauptauftrag_findById_" + hauptauftragId;
        HauptauftragDTO cached = (HauptauftragDTO) dbCache.getCachedValue(cacheKey);
        if (cached != null) {
            return cached;
        }

        HauptauftragDTO result = DBManager.inTransaction(conn ->
                hauptauftragRepo.findById(conn, hauptauftragId)
        );
        // Null results are not cached, so lookups of missing ids reach the database every time,
        // and a row inserted later is found at once.
        if (result != null) {
            dbCache.cacheValue(cacheKey, result, EXISTENZ_CACHE_TTL);
        }
        return result;
    }

    /**
     * Liefert die Verarbeitungs-/Haltbarkeitsbeschreibung fuer einen Hauptauftrag bzw. den
     * angewaehlten Subauftrag innerhalb eines Hauptauftrags in einer Transaktion.
     *
     * @param hauptauftragId ID des Hauptauftrags
     * @param subauftragId   AUFTRAG_ID des Subauftrags (&lt;= 0 = nicht gesetzt, dann
     *                       der Verarbeitungstext des ersten Subauftrags im Hauptauftrag)
     * @return Verarbeitungstext, "Standard" falls leer/unbekannt, oder null wenn der Hauptauftrag nicht existiert
     */
    public String ladeVerarbeitungFuerGebinde(long hauptauftragId, long subauftragId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // A missing Hauptauftrag returns null, which differs from "Standard": that means the
            // Hauptauftrag exists but has no usable text.
            if (hauptauftragRepo.findById(conn, hauptauftragId) == null) {
                return null;
            }
            String haltbarkeit = "Standard";
            if (subauftragId > 0) {
                AuftragDTO auftrag = auftragRepo.findById(conn, subauftragId);
                if (auftrag != null && auftrag.getVerarbeitung() != null
                        && !auftrag.getVerarbeitung().trim().isEmpty()) {
                    haltbarkeit = auftrag.getVerarbeitung();
                }
            } else {
                // Without a subauftrag id, the first element of the list is used, so the result
                // follows the order in which findByHauptauftrag returns rows.
                List<AuftragDTO> auftraege = auftragRepo.findByHauptauftrag(conn, hauptauftragId);
                if (!auftraege.isEmpty() && auftraege.get(0).getVerarbeitung() != null
                        && !auftraege.get(0).getVerarbeitung().trim().isEmpty()) {
                    haltbarkeit = auftraege.get(0).getVerarbeitung();
                }
            }
            return haltbarkeit;
        });
    }

    /**
     * Liefert Hauptauftraege fuer einen Kunden.
     */
    public List<HauptauftragDTO> findByKunde(int kndId) throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findByKunde(conn, kndId)
        );
    }

    /**
     * Liefert die verfuegbaren Jahre.
     */
    public List<Integer> findeVerfuegbareJahre() throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeVerfuegbareJahre(conn)
        );
    }

    /**
     * Erstellt neuen Hauptauftrag.
     */
    public long erstelleHauptauftrag(HauptauftragDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        if (dto == null) {
            throw new IllegalArgumentException("Hauptauftrag darf nicht null sein");
        }
        if (dto.getKndId() <= 0) {
            throw new IllegalArgumentException("Kunden-ID ist erforderlich");
        }

        // Setze Defaults falls nicht gesetzt
        if (dto.getDatum() == null) {
            // Defaults are written into the passed dto, so the caller sees them after the call.
            dto.setDatum(new Timestamp(System.currentTimeMillis()));
        }
        if (dto.getStatus() == null || dto.getStatus().trim().isEmpty()) {
            dto.setStatus(AuftragStatus.OFFEN.dbValue());
        }
        if (dto.getDeleteStatus() == null || dto.getDeleteStatus().trim().isEmpty()) {
            // Without accepted AGB, a new Hauptauftrag starts as discontinued.
            // setzeDiscontinuedAufActive and the status correction can switch it to active later.
            dto.setDeleteStatus(Config.areAGBAccepted() ? "active" : "discontinued");
        }

        // Only this public entry applies validation and defaults. Callers of
        // erstelleHauptauftragInTransaktion must fill Datum, Status and DeleteStatus themselves.
        DBManager.TransactionFunction<Long> erstellen = conn ->
                erstelleHauptauftragInTransaktion(conn, dto);
        return DBManager.inTransaction(erstellen);
    }

    /**
     * Transaktionaler Insert fuer {@link #erstelleHauptauftrag(HauptauftragDTO)}: kann
     * in einer aeusseren Transaktion mit dem uebergebenen {@code conn} aufgerufen
     * werden. Die Pflichtfeld-Validierung bleibt bei
     * {@link #erstelleHauptauftrag(HauptauftragDTO)}.
     */
    public long erstelleHauptauftragInTransaktion(Connection conn, HauptauftragDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        long neueId = hauptauftragRepo.insert(conn, dto);
        // The insertion order of the map is the order of the fields in the audit entry.
        Map<String, String> fields = new java.util.LinkedHashMap<>();
        fields.put("Knd_ID", String.valueOf(dto.getKndId()));
        fields.put("Datum", AuditLogUtil.auditValue(dto.getDatum()));
        fields.put("Status", dto.getStatus());
        fields.put("Bemerkung", dto.getBemerkung());
        fields.put("DeleteStatus", dto.getDeleteStatus());
        AuditLogUtil.logInsertWithFields(conn, "Tabelle_Hauptauftrag", String.valueOf(neueId), fields, null, null);
        logger.logInfo("Hauptauftrag erstellt mit ID: " + neueId);
        return neueId;
    }

    /**
     * Aktualisiert einen bestehenden Hauptauftrag.
     */
    public void aktualisiereHauptauftrag(HauptauftragDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        if (dto == null) {
            throw new IllegalArgumentException("Hauptauftrag darf nicht null sein");
        }
        if (dto.getHauptauftragId() <= 0) {
            throw new IllegalArgumentException("Hauptauftrag-ID ist erforderlich für Update");
        }

        // Prüfe ob Hauptauftrag existiert
        HauptauftragDTO existierender = findById(dto.getHauptauftragId());
        if (existierender == null) {
            throw new IllegalArgumentException("Hauptauftrag mit ID " + dto.getHauptauftragId() + " existiert nicht");
        }

        DBManager.inTransactionVoid(conn -> {
            aktualisiereHauptauftragInTransaktion(conn, dto);
        });

        // Invalide Cache nach Update
        invalidiereFindByIdCache(dto.getHauptauftragId());
    }

    /**
     * Transaktionaler Update fuer {@link #aktualisiereHauptauftrag(HauptauftragDTO)}: kann
     * in einer aeusseren Transaktion mit dem uebergebenen {@code conn} aufgerufen werden,
     * ohne eine verschachtelte Transaktion zu starten.
     */
    public void aktualisiereHauptauftragInTransaktion(Connection conn, HauptauftragDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        hauptauftragRepo.update(conn, dto);
        AuditLogUtil.logUpdate(conn, "Tabelle_Hauptauftrag", String.valueOf(dto.getHauptauftragId()), "Record", null, "aktualisiert");
        logger.logInfo("Hauptauftrag aktualisiert: ID " + dto.getHauptauftragId());
    }

    /**
     * Invalidiert den Cache für findById bei Änderungen.
     */
    private void invalidiereFindByIdCache(long hauptauftragId) {
        dbCache.remove("hauptauftrag_findById_" + hauptauftragId);
    }

    /**
     * Speichert Hauptauftrag (Insert oder Update).
     */
    public long speichereHauptauftrag(HauptauftragDTO dto) throws SQLException {
        AccessControl.requireWriteAccess();
        // dto must not be null here. A positive id selects update and zero or negative selects
        // insert; the returned id is the existing one or the new one.
        if (dto.getHauptauftragId() > 0) {
            aktualisiereHauptauftrag(dto);
            return dto.getHauptauftragId();
        } else {
            return erstelleHauptauftrag(dto);
        }
    }

    /**
     * Nach AGB-Akzeptanz: abgeschlossene Datensaetze mit DeleteStatus=discontinued auf active setzen.
     */
    public int setzeDiscontinuedAufActive() throws SQLException {
        return DBManager.inTransaction(conn -> {
            int h = hauptauftragRepo.setDiscontinuedAufActiveNurAbgeschlossene(conn);
            int a = auftragRepo.setzeDiscontinuedAufActiveNurAbgeschlossene(conn);
            // Only the Hauptauftrag count is returned. The log line appears only when subauftraege
            // changed, even if Hauptauftraege changed as well.
            if (a > 0) {
                logger.logInfo("Nach AGB-Akzeptanz: " + h + " Hauptauftrag/Hauptauftr\u00e4ge, " + a + " Auftrag/Auftr\u00e4ge (nur abgeschlossene) auf active gesetzt.");
            }
            return h;
        });
    }

    /**
     * Aktualisiert die Bemerkung eines Hauptauftrags.
     */
    public void aktualisiereBemerkung(long hauptauftragId, String bemerkung) throws SQLException {
        AccessControl.requireWriteAccess();
        if (hauptauftragId <= 0) {
            throw new IllegalArgumentException("Hauptauftrag-ID ist erforderlich");
        }

        DBManager.inTransactionVoid(conn -> {
            // The old value is read before the update so the audit entry can hold both the old and
            // the new text.
            String alteBemerkung = hauptauftragRepo.getBemerkung(conn, hauptauftragId);
            hauptauftragRepo.updateBemerkung(conn, hauptauftragId, bemerkung);
            AuditLogUtil.logUpdate("Tabelle_Hauptauftrag", String.valueOf(hauptauftragId), "Bemerkung", alteBemerkung, bemerkung);
            logger.logInfo("Hauptauftrag-Bemerkung aktualisiert: ID " + hauptauftragId);
        });
    }

    /**
     * Liefert die Bemerkung eines Hauptauftrags.
     */
    public String getBemerkung(long hauptauftragId) throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.getBemerkung(conn, hauptauftragId)
        );
    }

    /**
     * Setzt den DeleteStatus eines Hauptauftrags (z.B. "active", "archived").
     */
    public void setzeDeleteStatus(long hauptauftragId, String deleteStatus) throws SQLException {
        if (hauptauftragId <= 0) {
            throw new IllegalArgumentException("Hauptauftrag-ID ist erforderlich");
        }
        DBManager.inTransaction(conn -> {
            // The old row is read first for the audit; a missing id logs null as the old value.
            HauptauftragDTO alt = hauptauftragRepo.findById(conn, hauptauftragId);
            hauptauftragRepo.updateDeleteStatus(conn, hauptauftragId, deleteStatus);
            AuditLogUtil.logUpdate("Tabelle_Hauptauftrag", String.valueOf(hauptauftragId), "DeleteStatus",
                    alt != null ? alt.getDeleteStatus() : null, deleteStatus);
            logger.logInfo("Hauptauftrag-DeleteStatus gesetzt: ID " + hauptauftragId + " -> " + deleteStatus);
            return null;
        });
    }

    /**
     * Setzt den DeleteStatus des Hauptauftrags und seiner Subaufträge auf "active".
     */
    public void setzeHauptauftragUndSubauftraegeAufActive(long hauptauftragId) throws SQLException {
        if (hauptauftragId <= 0) {
            throw new IllegalArgumentException("Hauptauftrag-ID ist erforderlich");
        }
        DBManager.inTransactionVoid(conn -> {
            setzeHauptauftragUndSubauftraegeAufActive(conn, hauptauftragId);
        });
    }

    /**
     * Variante auf bestehender Transaktion.
     */
    public void setzeHauptauftragUndSubauftraegeAufActive(Connection conn, long hauptauftragId) throws SQLException {
        hauptauftragRepo.updateDeleteStatus(conn, hauptauftragId, "active");
        int subCount = auftragRepo.updateDeleteStatusByHauptauftrag(conn, hauptauftragId, "active");
        logger.logInfo("Hauptauftrag " + hauptauftragId + " und " + subCount + " Subauftr\u00e4ge auf 'active' gesetzt");
    }

    /**
     * Prüft ob ein Hauptauftrag als gelöscht markiert werden sollte.
     * Ein Hauptauftrag wird als gelöscht markiert, wenn alle Produktionen gelöscht sind.
     * 
     * @param hauptauftragId Hauptauftrag-ID
     * @return true wenn Hauptauftrag gelöscht wurde
     */
    public boolean pruefeUndMarkiereHauptauftragAlsGeloescht(long hauptauftragId) throws SQLException {
        // A non-positive id returns false without opening a transaction.
        if (hauptauftragId <= 0) {
            return false;
        }

        return DBManager.inTransaction(conn -> {
            // Prüfe ob Hauptauftrag Produktionen hat
            String countSql = "SELECT COUNT(*) as total FROM Tabelle_Produktion p " +
                            "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                            "WHERE a.Hauptauftrag_ID = ?";
            int totalProduktionen = 0;
            try (var countStmt = conn.prepareStatement(countSql)) {
                countStmt.setLong(1, hauptauftragId);
                try (var rs = countStmt.executeQuery()) {
                    if (rs.next()) {
                        totalProduktionen = rs.getInt("total");
                    }
                }
            }

            // Wenn keine Produktionen existieren, lösche Hauptauftrag nicht
            if (totalProduktionen == 0) {
                return false;
            }

            // Zähle gelöschte Produktionen
            String deletedSql = "SELECT COUNT(*) as deleted FROM Tabelle_Produktion p " +
                              "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                              "WHERE a.Hauptauftrag_ID = ? AND p.DeleteStatus = 'deleted'";
            int geloeschteProduktionen = 0;
            try (var deletedStmt = conn.prepareStatement(deletedSql)) {
                deletedStmt.setLong(1, hauptauftragId);
                try (var rs = deletedStmt.executeQuery()) {
                    if (rs.next()) {
                        geloeschteProduktionen = rs.getInt("deleted");
                    }
                }
            }

            // Wenn alle Produktionen gelöscht sind, markiere Hauptauftrag als gelöscht
            if (geloeschteProduktionen == totalProduktionen && geloeschteProduktionen > 0) {
                // This also runs when the Hauptauftrag is already deleted. Once all productions
                // are deleted, every call returns true again. For example, with 5 productions, 5
                // deleted marks it, while 4 deleted returns false.
                hauptauftragRepo.updateDeleteStatus(conn, hauptauftragId, "deleted");
                logger.logInfo("Hauptauftrag " + hauptauftragId + " wurde als gelöscht markiert, da alle Produktionen gelöscht sind");
                return true;
            }

            return false;
        });
    }

    /**
     * Liefert alle gelöschten oder archivierten Hauptaufträge.
     */
    public List<Map<String, Object>> findeGeloeschteUndArchivierte() throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeGeloeschteUndArchivierte(conn)
        );
    }

    /**
     * Stellt einen Hauptauftrag wieder her, ebenso alle zugehörigen Subaufträge mit gesetztem DeleteStatus.
     */
    public void wiederherstelleHauptauftrag(long hauptauftragId) throws SQLException {
        AccessControl.requireWriteAccess();
        if (hauptauftragId <= 0) {
            throw new IllegalArgumentException("Hauptauftrag-ID ist erforderlich");
        }

        DBManager.inTransaction(conn -> {
            // Setze den Hauptauftrag wieder her
            hauptauftragRepo.wiederherstelleHauptauftrag(conn, hauptauftragId);
            // The old value is the fixed text "archived/deleted", not the value read from the row.
            AuditLogUtil.logUpdate("Tabelle_Hauptauftrag", String.valueOf(hauptauftragId), "DeleteStatus",
                    "archived/deleted", null);
            logger.logInfo("Hauptauftrag wiederhergestellt: ID " + hauptauftragId);

            // Prüfe auch, ob zugehörige Subaufträge wiederhergestellt werden sollten
            List<AuftragDTO> auftraege = auftragRepo.findByHauptauftrag(conn, hauptauftragId);
            int wiederhergestelltCount = 0;
            for (AuftragDTO auftrag : auftraege) {
                String deleteStatus = auftrag.getDeleteStatus();
                // Subaufträge wiederherstellen, wenn ein DeleteStatus gesetzt ist
                if (deleteStatus != null && !deleteStatus.trim().isEmpty() && !"null".equalsIgnoreCase(deleteStatus)) {
                    auftragRepo.wiederherstelleAuftrag(conn, auftrag.getAuftragId());
                    wiederhergestelltCount++;
                    logger.logInfo("Subauftrag " + auftrag.getAuftragId() + " wiederhergestellt (zugehörig zu Hauptauftrag " + hauptauftragId + ")");
                }
            }
            
            if (wiederhergestelltCount > 0) {
                logger.logInfo("Hauptauftrag " + hauptauftragId + " wiederhergestellt: " + 
                             wiederhergestelltCount + " Subauftrag(e) ebenfalls wiederhergestellt");
            }
            return null;
        });
    }

    /**
     * Archiviert einen Hauptauftrag.
     */
    public void archiviereHauptauftrag(long hauptauftragId) throws SQLException {
        AccessControl.requireWriteAccess();
        if (hauptauftragId <= 0) {
            throw new IllegalArgumentException("Hauptauftrag-ID ist erforderlich");
        }

        DBManager.inTransaction(conn -> {
            hauptauftragRepo.archiviereHauptauftrag(conn, hauptauftragId);
            // Fixed texts stand in for the values in the audit: "CURRENT_TIMESTAMP" here, and
            // "gesetzt" when archiving is undone.
            AuditLogUtil.logUpdate("Tabelle_Hauptauftrag", String.valueOf(hauptauftragId), "ArchiviertAm", null,
                    "CURRENT_TIMESTAMP");
            logger.logInfo("Hauptauftrag archiviert: ID " + hauptauftragId);
            return null;
        });
    }

    public void archivierungAufheben(long hauptauftragId) throws SQLException {
        AccessControl.requireWriteAccess();
        if (hauptauftragId <= 0) {
            throw new IllegalArgumentException("Hauptauftrag-ID ist erforderlich");
        }
        DBManager.inTransaction(conn -> {
            hauptauftragRepo.archivierungAufheben(conn, hauptauftragId);
            AuditLogUtil.logUpdate("Tabelle_Hauptauftrag", String.valueOf(hauptauftragId), "ArchiviertAm", "gesetzt",
                    null);
            logger.logInfo("Archivierung aufgehoben: Hauptauftrag ID " + hauptauftragId);
            return null;
        });
    }

    /**
     * Liefert alle gelöschten Hauptaufträge.
     */
    public List<Map<String, Object>> findeGeloeschte() throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeGeloeschte(conn)
        );
    }

    /**
     * Liefert alle archivierten Hauptaufträge.
     */
    public List<Map<String, Object>> findeArchivierte() throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeArchivierte(conn)
        );
    }

    /**
     * Zählt Hauptauftraege, die zur Archivierung vorgemerkt sind (siehe HauptauftragRepo.zaehleArchivReminderKandidaten).
     */
    public int zaehleArchivReminderKandidaten(int jahreSeitAbschluss) throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.zaehleArchivReminderKandidaten(conn, jahreSeitAbschluss));
    }

    /**
     * Archiviert alle Reminder-Kandidaten; loggt bei Erfolg und liefert die Anzahl.
     *
     * @param jahreSeitAbschluss wie in der WHERE-Bedingung
     */
    public int archiviereReminderKandidaten(int jahreSeitAbschluss) throws SQLException {
        return DBManager.inTransaction(conn -> {
            int n = hauptauftragRepo.archiviereReminderKandidaten(conn, jahreSeitAbschluss);
            if (n > 0) {
                logger.logInfo("Archiv-Reminder: " + n + " Hauptauftrag/Hauptaufträge archiviert");
            }
            return n;
        });
    }

    /**
     * Liefert Hauptaufträge mit Kundeninformationen und Produktionsdetails für die Übersicht.
     */
    public List<Map<String, Object>> findeMitKundenUndProduktion() throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeMitKundenUndProduktion(conn)
        );
    }

    /**
     * Liefert einen einzelnen Hauptauftrag mit Kundeninformationen und Produktionsdetails für die Übersicht.
     */
    public List<Map<String, Object>> findeMitKundenUndProduktion(long hauptauftragId) throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeMitKundenUndProduktionById(conn, hauptauftragId)
        );
    }

    /**
     * Liefert Hauptaufträge mit Kundeninformationen und Produktionsdetails im Zeitraum.
     */
    public List<Map<String, Object>> findeMitKundenUndProduktion(LocalDate vonDatum, LocalDate bisDatum) throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeMitKundenUndProduktionImZeitraum(conn, Date.valueOf(vonDatum), Date.valueOf(bisDatum))
        );
    }

    /**
     * Liefert Hauptaufträge im Zeitraum, deren Status dem Filter entspricht.
     */
    public List<Map<String, Object>> findeMitKundenUndProduktion(LocalDate vonDatum, LocalDate bisDatum, String statusFilter) throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeMitKundenUndProduktionImZeitraum(conn, Date.valueOf(vonDatum), Date.valueOf(bisDatum), statusFilter)
        );
    }

    /**
     * Liefert aktive Hauptaufträge mit Kundeninformationen und Produktionen.
     */
    public List<Map<String, Object>> findeAktiveMitKundenUndProduktion() throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeAktiveMitKundenUndProduktion(conn)
        );
    }

    /**
     * Version für die GUI: Liefert nur Hauptaufträge im Jahresfenster:
     * <ul>
     *   <li>jahrFilter leer oder "Alle": aktuelles Kalenderjahr und die 9 davor</li>
     *   <li>jahrFilter = konkretes Jahr (z.B. "2025"): nur dieses Jahr</li>
     * </ul>
     * Beispiele: "Alle" im Jahr 2026 -> 2017..2026 | jahrFilter "2025" -> 2025
     */
    public List<Map<String, Object>> findeAktiveMitKundenUndProduktionSummary(String jahrFilter, String statusFilter) throws SQLException {
        // A limit of -1 and an offset of 0 are handed to the repo unchanged. rows() returns only
        // the list part of the page.
        return findeAktiveMitKundenUndProduktionSummaryPage(jahrFilter, statusFilter, null, -1, 0).rows();
    }

    /**
     * Seite der Auftragsuebersicht, in der DB gefiltert.
     * Zeitfenster und Statusfilter entsprechen {@link #findeAktiveMitKundenUndProduktionSummary(String, String)}.
     */
    public HauptauftragRepo.UebersichtPage findeAktiveMitKundenUndProduktionSummaryPage(
            String jahrFilter, String statusFilter, String suche, int limit, int offset) throws SQLException {
        LocalDate von;
        LocalDate bis;
        // Null, blank or "Alle" in any case selects the current year and the nine before it; in
        // 2026 that is 2017-01-01 to 2026-12-31. Any other value must be a whole year number,
        // otherwise parseInt throws NumberFormatException.
        if (jahrFilter == null || jahrFilter.isBlank() || "Alle".equalsIgnoreCase(jahrFilter.trim())) {
            int aktuellesJahr = Year.now().getValue();
            von = LocalDate.of(aktuellesJahr - 9, 1, 1);
            bis = LocalDate.of(aktuellesJahr, 12, 31);
        } else {
            int jahr = Integer.parseInt(jahrFilter.trim());
            von = LocalDate.of(jahr, 1, 1);
            bis = LocalDate.of(jahr, 12, 31);
        }
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeMitKundenUndProduktionImZeitraumPaged(
                        conn, Date.valueOf(von), Date.valueOf(bis), statusFilter, suche, limit, offset));
    }

    public List<Map<String, Object>> findeAktiveMitKundenUndProduktionSummary() throws SQLException {
        return findeAktiveMitKundenUndProduktionSummary("Alle", "Alle");
    }

    /**
     * Liefert beendete bzw. abgeschlossene Hauptaufträge für den ERP-Transfer-Export.
     */
    public List<Map<String, Object>> findeFuerErpTransferExport() throws SQLException {
        return findeFuerErpTransferExport(null, null);
    }

    /**
     * Wie {@link #findeFuerErpTransferExport()}, optional gefiltert auf den Hauptauftrag-Datumsbereich.
     */
    public List<Map<String, Object>> findeFuerErpTransferExport(LocalDate von, LocalDate bis) throws SQLException {
        // Rows come from the ten-year "Alle" window, so von and bis can only narrow it.
        // Hauptauftraege older than that window never appear, whatever von is.
        List<Map<String, Object>> alle = findeAktiveMitKundenUndProduktionSummary("Alle", "Alle");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : alle) {
            // Both spellings of the key are tried because a row map may carry either case.
            Object statusObj = row.get("Status");
            if (statusObj == null) {
                statusObj = row.get("STATUS");
            }
            AuftragStatus st = AuftragStatus.fromDbValue(statusObj != null ? statusObj.toString() : null);
            // Only BEENDET and ABGESCHLOSSEN pass; all other statuses are skipped.
            if (st != AuftragStatus.BEENDET && st != AuftragStatus.ABGESCHLOSSEN) {
                continue;
            }
            if (ErpTransferConfig.isEigenproduktionAusschliessen()
                    && ErpTransferConfig.isEigenproduktionHauptauftrag(row)) {
                continue;
            }
            // Rows without a readable date are dropped only when a range is given. Both bounds are
            // inclusive, so a row dated exactly von or bis is kept.
            if (von != null || bis != null) {
                LocalDate d = extractHauptauftragDatum(row);
                if (d == null) {
                    continue;
                }
                if (von != null && d.isBefore(von)) {
                    continue;
                }
                if (bis != null && d.isAfter(bis)) {
                    continue;
                }
            }
            out.add(row);
        }
        return out;
    }

    /** Liest das Hauptauftrag-Datum (Map-Zeile aus {@link #findeAktiveMitKundenUndProduktionSummary}). */
    public static java.time.LocalDate extractHauptauftragDatum(Map<String, Object> row) {
        if (row == null) {
            return null;
        }
        Object datumObj = row.get("Datum");
        if (datumObj == null) {
            datumObj = row.get("DATUM");
        }
        // A Timestamp is reduced to its local date, and the time of day is dropped.
        if (datumObj instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) datumObj).toLocalDateTime().toLocalDate();
        }
        if (datumObj instanceof java.sql.Date) {
            return ((java.sql.Date) datumObj).toLocalDate();
        }
        if (datumObj instanceof java.time.LocalDate) {
            return (java.time.LocalDate) datumObj;
        }
        // Only the form dd.MM.yyyy is accepted; for example, "05.03.2025" gives 5 March 2025.
        // Other text, and any other object type, gives null.
        if (datumObj instanceof String) {
            try {
                return java.time.LocalDate.parse((String) datumObj,
                        java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Liefert alle abgeschlossenen Hauptaufträge mit Kundeninformationen und Produktionswerten.
     */
    public List<Map<String, Object>> findeAbgeschlosseneMitKundenUndProduktion() throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeAbgeschlosseneMitKundenUndProduktion(conn)
        );
    }

    /**
     * Liefert alle nicht abgeschlossenen Hauptaufträge mit Kundeninformationen und Produktionswerten.
     */
    public List<Map<String, Object>> findeNichtAbgeschlosseneMitKundenUndProduktion() throws SQLException {
        return DBManager.inTransaction(conn ->
                hauptauftragRepo.findeNichtAbgeschlosseneMitKundenUndProduktion(conn)
        );
    }

    public List<Map<String, Object>> findeNichtAbgeschlosseneMitKundenUndProduktionSummary() throws SQLException {
        return findeNichtAbgeschlosseneMitKundenUndProduktion();
    }

    /** Abbruchgrund nur setzen (ohne DeleteStatus zu aendern). */
    public void setzeAbbruchgrund(long hauptauftragId, String abbruchgrund) throws SQLException {
        // Unlike brecheHauptauftragAb, there is no id check here. The old reason is read first so
        // it can go into the audit.
        DBManager.inTransactionVoid(conn -> {
            HauptauftragDTO alt = hauptauftragRepo.findById(conn, hauptauftragId);
            hauptauftragRepo.updateAbbruchgrund(conn, hauptauftragId, abbruchgrund);
            AuditLogUtil.logUpdate("Tabelle_Hauptauftrag", String.valueOf(hauptauftragId), "Abbruchgrund",
                    alt != null ? alt.getAbbruchgrund() : null, abbruchgrund);
        });
    }

    /**
     * Bricht einen Hauptauftrag inkl. aller Subauftraege ab: setzt den Abbruchgrund und
     * den DeleteStatus {@code discontinued}.
     *
     * @return {@code true}, wenn ein Hauptauftrag abgebrochen wurde; {@code false}, wenn nicht gefunden,
     * bereits geloescht ({@code DeleteStatus=deleted}) oder schreibgeschuetzt.
     */
    public boolean brecheHauptauftragAb(long hauptauftragId, String abbruchgrund) throws SQLException {
        // The id check comes before the reason check, so a non-positive id with a blank reason
        // returns false instead of throwing.
        if (hauptauftragId <= 0) {
            return false;
        }
        if (abbruchgrund == null || abbruchgrund.isBlank()) {
            throw new IllegalArgumentException("Abbruchgrund ist erforderlich");
        }
        // The reason is stored trimmed, and the audit shows the trimmed value.
        final String grund = abbruchgrund.trim();
        return DBManager.inTransaction(conn -> {
            HauptauftragDTO alt = hauptauftragRepo.findById(conn, hauptauftragId);
            if (alt == null) {
                return false; // nicht (mehr) vorhanden
            }
            String deleteStatus = alt.getDeleteStatus() != null ? alt.getDeleteStatus().trim() : "";
            if ("deleted".equalsIgnoreCase(deleteStatus)) {
                return false; // bereits geloescht
            }
            // The checks run in this order: missing, deleted, write-protected. Each one returns
            // false without writing anything.
            AuftragStatus status = AuftragStatus.fromDbValue(alt.getStatus());
            // schreibgeschuetzte Hauptauftraege werden nicht abgebrochen
            if (status.isWriteProtected()) {
                return false;
            }
            // Abbruchgrund setzen
            hauptauftragRepo.updateAbbruchgrund(conn, hauptauftragId, grund);
            AuditLogUtil.logUpdate("Tabelle_Hauptauftrag", String.valueOf(hauptauftragId), "Abbruchgrund",
                    alt.getAbbruchgrund(), grund);
            // Hauptauftrag und Subauftraege auf discontinued setzen
            if (!"discontinued".equalsIgnoreCase(deleteStatus)) {
                hauptauftragRepo.updateDeleteStatus(conn, hauptauftragId, "discontinued");
                auftragRepo.updateDeleteStatusByHauptauftrag(conn, hauptauftragId, "discontinued");
                AuditLogUtil.logUpdate("Tabelle_Hauptauftrag", String.valueOf(hauptauftragId), "DeleteStatus",
                        alt.getDeleteStatus(), "discontinued");
            }
            logger.logInfo("Hauptauftrag " + hauptauftragId + " abgebrochen (" + grund + ")");
            return true;
        });
    }

    /**
     * Korrigiert den Status des Hauptauftrags basierend auf den Statusen der Subaufträge.
     * 
     * Logik:
     * - Wenn alle Subaufträge "verrechnet" sind -> Hauptauftrag-Status auf "verrechnet" setzen
     * - Wenn alle Subaufträge "abgeschlossen" sind -> Hauptauftrag-Status auf "abgeschlossen" setzen
     * - Wenn alle Subaufträge "beendet" sind -> Hauptauftrag-Status auf "beendet" setzen
     * - Wenn mindestens ein Subauftrag "begonnen" ist -> Hauptauftrag-Status auf "begonnen" setzen
     * - Sonst -> Hauptauftrag-Status auf "offen" setzen
     * 
     * Berücksichtigt nur Subaufträge, die nicht gelöscht oder archiviert sind.
     * 
     * @param hauptauftragId ID des zu korrigierenden Hauptauftrags
     */
    public void korrigiereStatus(long hauptauftragId) throws SQLException {
        DBManager.inTransaction(connection -> {
            korrigiereStatus(connection, hauptauftragId);
            return null;
        });
    }

    /**
     * Korrigiert den Status des Hauptauftrags basierend auf den Statusen der Subaufträge.
     * Variante mit bestehender Connection (für Transaktionen).
     * 
     * @param conn Connection
     * @param hauptauftragId ID des zu korrigierenden Hauptauftrags
     */
    public void korrigiereStatus(Connection conn, long hauptauftragId) throws SQLException {
        // Lade Subaufträge und Sperrstatus für den Hauptauftrag
        List<AuftragDTO> auftraege = auftragRepo.findByHauptauftrag(conn, hauptauftragId);
        // The lock map is keyed by Auftrag_ID of the subauftraege, matching the lookup in
        // korrigiereStatusMitDaten.
        Map<Long, Boolean> gesperrtMap = produktionRepo.findeGesperrtStatusBySubauftrag(conn, hauptauftragId);
        korrigiereStatusMitDaten(conn, hauptauftragId, auftraege, gesperrtMap, null);
    }

    /**
     * Korrigiert Hauptauftrag-Status und DeleteStatus mit bereits geladenen Daten.
     * Liest den Hauptauftrag nur, wenn er nicht übergeben wurde.
     *
     * @param hauptauftragOrNull Wenn null, wird der Hauptauftrag einmal geladen.
     * @return true wenn Hauptauftrag-Status sich geändert hat oder er als gelöscht markiert wurde
     */
    private boolean korrigiereStatusMitDaten(Connection conn, long hauptauftragId,
                                             List<AuftragDTO> auftraege, Map<Long, Boolean> gesperrtMap,
                                             HauptauftragDTO hauptauftragOrNull) throws SQLException {
        // A null or empty list returns before anything is counted. A Hauptauftrag with no
        // subauftraege at all is therefore never auto-marked as deleted; only one whose
        // subauftraege are all deleted or archived reaches the branch below.
        if (auftraege == null || auftraege.isEmpty()) {
            return false;
        }
        // A null map counts as no locks at all.
        Map<Long, Boolean> gesperrt = gesperrtMap != null ? gesperrtMap : Collections.emptyMap();

        // Zähle Status der nicht-gelöschten/nicht-archivierten Subaufträge
        boolean mindestensEinAktiverAuftrag = false;
        int anzahlAktiverAuftraege = 0;
        int anzahlAbgeschlossenerAuftraege = 0;
        int anzahlVerrechneterAuftraege = 0;
        // These start values are replaced by the first live subauftrag. They are read only after
        // at least one live subauftrag was found.
        int minRank = Integer.MAX_VALUE;
        int maxRank = Integer.MIN_VALUE;

        for (AuftragDTO auftrag : auftraege) {
            String deleteStatus = auftrag.getDeleteStatus();
            if (deleteStatus != null) {
                String ds = deleteStatus.trim();
                // The comparison is exact and case-sensitive after trimming, so a value like
                // "Deleted" counts as active here.
                if ("deleted".equals(ds) || "archived".equals(ds)) {
                    continue; // Gelöschte/archivierte ignorieren
                }
            }
            mindestensEinAktiverAuftrag = true;
            anzahlAktiverAuftraege++;
            // Vor der Status-Ableitung den Subauftrag aus Freigabe/Sperrstatus
            // spiegeln: ist eine seiner Produktionen gesperrt, muss der Subauftrag
            // abgeschlossen sein, unabhaengig von alten Statuswerten (z.B. offen).
            boolean istGesperrt = Boolean.TRUE.equals(gesperrt.get(auftrag.getAuftragId()));
            // Status correction is not read-only. This call may rewrite the subauftrag and its
            // productions in the database, so the rank taken below is that of the mirrored status,
            // not of the stored one.
            AuftragStatus effektiv = spiegleSubauftragFreigabe(conn, auftrag, istGesperrt);
            int rank = effektiv.rank();
            if (rank < minRank) { minRank = rank; }
            if (rank > maxRank) { maxRank = rank; }

            // Verrechnete Subauftraege zaehlen auch als abgeschlossen
            if (effektiv == AuftragStatus.VERRECHNET) {
                anzahlVerrechneterAuftraege++;
                anzahlAbgeschlossenerAuftraege++;
            } else if (effektiv == AuftragStatus.ABGESCHLOSSEN) {
                anzahlAbgeschlossenerAuftraege++;
            }
        }

        HauptauftragDTO hauptauftrag = hauptauftragOrNull;

        // Wenn kein aktiver Auftrag vorhanden, Hauptauftrag ohne DeleteStatus als gelöscht markieren
        if (!mindestensEinAktiverAuftrag) {
            if (hauptauftrag == null) {
                hauptauftrag = hauptauftragRepo.findById(conn, hauptauftragId);
            }
            if (hauptauftrag != null) {
                String deleteStatus = hauptauftrag.getDeleteStatus();
                // Only a DeleteStatus that is null, blank or the literal text "null" counts as
                // unset. An existing value such as archived, discontinued or active is left alone,
                // and false is returned.
                if (deleteStatus == null || deleteStatus.trim().isEmpty() || "null".equalsIgnoreCase(deleteStatus)) {
                    hauptauftragRepo.updateDeleteStatus(conn, hauptauftragId, "deleted");
                    logger.logInfo("Hauptauftrag " + hauptauftragId + " automatisch als gelöscht markiert, da alle Subaufträge gelöscht sind.");
                    return true;
                }
            }
            return false;
        }

        AuftragStatus neuerStatus;
        // Verrechnet must be tested before abgeschlossen because every verrechnet subauftrag was
        // also counted in anzahlAbgeschlossenerAuftraege. With 3 active subauftraege, 1 verrechnet
        // and 2 abgeschlossen, the abgeschlossen count is 3, so the result is ABGESCHLOSSEN. Only
        // 3 of 3 verrechnet yields VERRECHNET. With the first two branches swapped, VERRECHNET
        // could never be reached.
        if (anzahlVerrechneterAuftraege == anzahlAktiverAuftraege) {
            neuerStatus = AuftragStatus.VERRECHNET;
        } else if (anzahlAbgeschlossenerAuftraege == anzahlAktiverAuftraege) {
            neuerStatus = AuftragStatus.ABGESCHLOSSEN;
        } else if (minRank >= AuftragStatus.BEENDET.rank()) {
            neuerStatus = AuftragStatus.BEENDET;
        } else if (maxRank >= AuftragStatus.BEGONNEN.rank()) {
            neuerStatus = AuftragStatus.BEGONNEN;
        } else {
            neuerStatus = AuftragStatus.OFFEN;
        }

        if (hauptauftrag == null) {
            hauptauftrag = hauptauftragRepo.findById(conn, hauptauftragId);
        }

        // When the Hauptauftrag row is missing, statusGeaendert stays false and no status is
        // written.
        boolean statusGeaendert = hauptauftrag != null
                && !neuerStatus.dbValue().equals(hauptauftrag.getStatus());
        if (statusGeaendert) {
            hauptauftragRepo.updateStatus(conn, hauptauftragId, neuerStatus.dbValue());
            invalidiereFindByIdCache(hauptauftragId);
            logger.logInfo("Hauptauftrag-Status korrigiert: ID " + hauptauftragId + " -> " + neuerStatus.dbValue() + " (basierend auf Subauftrag-Statusen)");
        }

        // AbgeschlossenAm setzen, falls noch leer
        if (neuerStatus.isWriteProtected()) {
            int gesetzt = hauptauftragRepo.setzeAbgeschlossenAmIfNull(conn, hauptauftragId);
            if (gesetzt > 0) {
                // The literal text "CURRENT_TIMESTAMP" is logged as the new value, not the time
                // actually written.
                AuditLogUtil.logUpdate("Tabelle_Hauptauftrag", String.valueOf(hauptauftragId), "AbgeschlossenAm", null, "CURRENT_TIMESTAMP");
            }
        }

        // Wenn Status sich auf beendet/abgeschlossen/verrechnet geändert hat, aktuell discontinued ist
        // und die AGB akzeptiert sind, setze Hauptauftrag und Subaufträge auf active
        if (statusGeaendert && neuerStatus.isAtLeast(AuftragStatus.BEENDET) && hauptauftrag != null) {
            String ds = hauptauftrag.getDeleteStatus() != null ? hauptauftrag.getDeleteStatus().trim() : "";
            if ("discontinued".equals(ds) && Config.areAGBAccepted()) {
                hauptauftragRepo.updateDeleteStatus(conn, hauptauftragId, "active");
                int subCount = auftragRepo.updateDeleteStatusByHauptauftrag(conn, hauptauftragId, "active");
                logger.logInfo("Hauptauftrag " + hauptauftragId + " und " + subCount + " Subaufträge auf active gesetzt (Produktion fertig, AGB akzeptiert).");
            }
        }

        return statusGeaendert;
    }

    /**
     * Spiegelt einen Subauftrag aus seinem Produktionsfreigabestatus in seinen eigenen DB-Status.
     * Fuehrt keine Verrechnung aus; bereits verrechnete Subauftraege bleiben verrechnet.
     *
     * @param gesperrt Ob mindestens eine Produktion des Subauftrags gesperrt ist
     * @return effektiver Enum-Status des Subauftrags nach dem Spiegeln
     */
    private AuftragStatus spiegleSubauftragFreigabe(Connection conn, AuftragDTO auftrag, boolean gesperrt)
            throws SQLException {
        AuftragStatus current = AuftragStatus.fromDbValue(auftrag.getStatus());
        // Verrechnet is final here. It is returned without touching the subauftrag or its
        // productions, even when a production is locked.
        if (current == AuftragStatus.VERRECHNET) {
            return current;
        }
        AuftragStatus target = current;
        // A lock forces abgeschlossen from any earlier status, including offen. Without a lock,
        // only abgeschlossen steps back to beendet and every other status is kept. Examples: offen
        // and gesperrt gives abgeschlossen; abgeschlossen and not gesperrt gives beendet; begonnen
        // and not gesperrt stays begonnen.
        if (gesperrt) {
            target = AuftragStatus.ABGESCHLOSSEN;
        } else if (current == AuftragStatus.ABGESCHLOSSEN) {
            target = AuftragStatus.BEENDET;
        }
        if (target != current) {
            auftragRepo.updateStatus(conn, auftrag.getAuftragId(), target.dbValue());
            AuditLogUtil.logUpdate("Tabelle_Auftrag", String.valueOf(auftrag.getAuftragId()),
                    "Status", current.dbValue(), target.dbValue());
            logger.logInfo("Subauftrag-Status aus Freigabe gespiegelt: ID " + auftrag.getAuftragId()
                    + " -> " + target.dbValue());
        }
        // This runs even when the subauftrag status did not change, so productions are brought in
        // line with a lock although the subauftrag was already abgeschlossen.
        spiegleProduktionStatusNachFreigabe(conn, auftrag.getAuftragId(), gesperrt, current, target);
        return target;
    }

    /**
     * Spiegelt den DB-Status aller nicht-gelöschten Produktionen eines Subauftrags
     * an den Freigabezustand. Gesperrt ist dauerhaft das Ziel {@code abgeschlossen};
     * bei Rueckgang wird nur von {@code abgeschlossen} auf {@code beendet} gesetzt.
     */
    private void spiegleProduktionStatusNachFreigabe(Connection conn, long auftragId, boolean gesperrt,
                                                     AuftragStatus previousAuftrag, AuftragStatus targetAuftrag)
            throws SQLException {
        String ziel;
        boolean nurVonAbgeschlossen;
        // A lock sets every live production to abgeschlossen. An unlock acts only when the
        // subauftrag itself just went from abgeschlossen to beendet. In that case only productions
        // currently at abgeschlossen move back, and begonnen or offen productions keep their
        // status. Every other combination returns before productions are loaded.
        if (gesperrt) {
            ziel = AuftragStatus.ABGESCHLOSSEN.dbValue();
            nurVonAbgeschlossen = false;
        } else if (previousAuftrag == AuftragStatus.ABGESCHLOSSEN && targetAuftrag == AuftragStatus.BEENDET) {
            ziel = AuftragStatus.BEENDET.dbValue();
            nurVonAbgeschlossen = true;
        } else {
            return;
        }
        java.util.List<ProduktionDTO> produktionen = produktionRepo.findByAuftrag(conn, auftragId);
        for (ProduktionDTO p : produktionen) {
            String ds = p.getDeleteStatus() != null ? p.getDeleteStatus().trim() : "";
            if ("deleted".equals(ds) || "archived".equals(ds)) {
                continue;
            }
            String alt = p.getStatus();
            String altNorm = alt != null ? alt.trim() : "";
            // Production status comparisons are trimmed and case-insensitive, unlike the
            // DeleteStatus check above.
            if (ziel.equalsIgnoreCase(altNorm)) {
                continue;
            }
            if (nurVonAbgeschlossen && !"abgeschlossen".equalsIgnoreCase(altNorm)) {
                continue;
            }
            // Each changed production gets its own update and audit entry, and the audit holds the
            // untrimmed old value.
            produktionRepo.updateStatus(conn, p.getProdId(), ziel);
            AuditLogUtil.logUpdate("Tabelle_Produktion", String.valueOf(p.getProdId()),
                    "Status", alt, ziel);
            logger.logInfo("Produktionsstatus aus Freigabe gespiegelt: Prod_ID " + p.getProdId() + " -> " + ziel);
        }
    }

    /**
     * Prüft, ob alle nicht-gelöschten Subaufträge eines Hauptauftrags mindestens "abgeschlossen" sind.
     */
    public boolean sindAlleSubauftraegeAbgeschlossen(long hauptauftragId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            List<AuftragDTO> auftraege = auftragRepo.findByHauptauftrag(conn, hauptauftragId);
            long anzahlAktiver = 0;
            long anzahlAbgeschlossen = 0;

            for (AuftragDTO auftrag : auftraege) {
                String ds = auftrag.getDeleteStatus() != null ? auftrag.getDeleteStatus().trim() : "";
                if ("deleted".equals(ds) || "archived".equals(ds)) {
                    continue;
                }
                anzahlAktiver++;
                if (AuftragStatus.fromDbValue(auftrag.getStatus()).isAtLeast(AuftragStatus.ABGESCHLOSSEN)) {
                    anzahlAbgeschlossen++;
                }
            }
            // Without any live subauftrag, the result is false, not true.
            return anzahlAktiver > 0 && anzahlAbgeschlossen == anzahlAktiver;
        });
    }

    /**
     * Prüft, ob ein Hauptauftrag als "begonnen" markiert ist (wenn Status 'begonnen' gesetzt ist 
     * oder mind. ein Subauftrag begonnen wurde).
     */
    public boolean istHauptauftragBegonnen(long hauptauftragId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            HauptauftragDTO hauptauftrag = hauptauftragRepo.findById(conn, hauptauftragId);
            if (hauptauftrag == null) {
                return false;
            }

            // Prüfe Status des Hauptauftrags
            if (AuftragStatus.fromDbValue(hauptauftrag.getStatus()).isAtLeast(AuftragStatus.BEGONNEN)) {
                return true;
            }

            // Prüfe, ob mindestens ein Subauftrag begonnen wurde
            List<AuftragDTO> auftraege = auftragRepo.findByHauptauftrag(conn, hauptauftragId);
            for (AuftragDTO auftrag : auftraege) {
                String ds = auftrag.getDeleteStatus() != null ? auftrag.getDeleteStatus().trim() : "";
                if ("deleted".equals(ds) || "archived".equals(ds)) {
                    continue;
                }
                if (AuftragStatus.fromDbValue(auftrag.getStatus()).isAtLeast(AuftragStatus.BEGONNEN)) {
                    return true;
                }
            }

            return false;
        });
    }

    public int getKundenId(long hauptauftragId) throws SQLException {
        return DBManager.inTransaction(conn ->
                auftragRepo.getKundenIdFromHauptauftrag(conn, hauptauftragId)
        );
    }

    /**
     * Korrigiert den Status aller Hauptaufträge basierend auf deren Subaufträgen.
     * 
     * @return Anzahl der korrigierten Hauptaufträge
     */
    public int korrigiereAlleStatus() throws SQLException {
        return DBManager.inTransaction(conn -> {
            List<Long> ids = hauptauftragRepo.findeIdsFuerStatusKorrektur(conn);
            if (ids.isEmpty()) {
                logger.logInfo("Status-Korrektur abgeschlossen: 0 Hauptaufträge geprüft");
                return 0;
            }
            // Ids are processed in slices of at most 400. Each slice loads subauftraege and
            // Hauptauftraege in two batched calls; the lock flags per Auftrag_ID come per id. For
            // example, 1000 ids give the slices 0-399, 400-799 and 800-999.
            final int CHUNK_SIZE = 400;
            int geprueft = 0;
            int geaendert = 0;
            for (int offset = 0; offset < ids.size(); offset += CHUNK_SIZE) {
                // subList is a view on ids, so ids must not be modified while the loop runs.
                List<Long> chunk = ids.subList(offset, Math.min(offset + CHUNK_SIZE, ids.size()));
                Map<Long, List<AuftragDTO>> auftraegeByHa = auftragRepo.findByHauptauftragIds(conn, chunk);
                Map<Long, HauptauftragDTO> haById = hauptauftragRepo.findByIds(conn, chunk);
                for (Long hauptauftragId : chunk) {
                    geprueft++;
                    // An id without any subauftrag gets an empty list, which
                    // korrigiereStatusMitDaten treats as nothing to do.
                    List<AuftragDTO> auftraege = auftraegeByHa.getOrDefault(hauptauftragId, Collections.emptyList());
                    // The lock map must be keyed by Auftrag_ID (the bulk variant is keyed by
                    // Hauptauftrag_ID). Passing the preloaded row saves a findById per id.
                    Map<Long, Boolean> gesperrtByAuftrag = produktionRepo.findeGesperrtStatusBySubauftrag(conn, hauptauftragId);
                    if (korrigiereStatusMitDaten(conn, hauptauftragId, auftraege, gesperrtByAuftrag, haById.get(hauptauftragId))) {
                        geaendert++;
                    }
                }
            }
            logger.logInfo("Status-Korrektur abgeschlossen: " + geprueft + " geprüft, " + geaendert + " Hauptaufträge aktualisiert");
            return geaendert;
        });
    }

    /**
     * Löscht einen Hauptauftrag komplett aus der Datenbank (alle verknüpften Produktionen,
     * Subaufträge und Auftragspositionen); nicht mehr verwendete Herkünfte werden entfernt.
     *
     * @param hauptauftragId ID des zu löschenden Hauptauftrags
     * @return true wenn der Hauptauftrag erfolgreich gelöscht wurde, false wenn er nicht gefunden wurde
     */
    public boolean loescheHauptauftragKomplett(long hauptauftragId) throws SQLException {
        AccessControl.requireWriteAccess();
        if (hauptauftragId <= 0) {
            throw new IllegalArgumentException("Hauptauftrag-ID ist erforderlich");
        }

        return DBManager.inTransaction(conn -> {
            // Prüfe, ob der Hauptauftrag existiert
            HauptauftragDTO hauptauftrag = hauptauftragRepo.findById(conn, hauptauftragId);
            if (hauptauftrag == null) {
                return false;
            }
            // Herkunft ids are collected before anything is deleted, since the links to this
            // Hauptauftrag disappear with the deletes below.
            Set<Long> herkunftKandidaten = herkunftRepo.findeHerkunftIdsVerknuepftMitHauptauftrag(conn, hauptauftragId);
            // 0) Alle Produktionen des Hauptauftrags endgültig löschen
            for (Long prodId : produktionRepo.findAllProduktionsIdsByHauptauftrag(conn, hauptauftragId)) {
                produktionRepo.loescheProduktionEndgueltig(conn, prodId);
            }

            // 1. Lösche alle Auftragspositionen für alle Subaufträge des Hauptauftrags
            String sqlAuftragsposition = "DELETE FROM Tabelle_Auftragsposition WHERE Auftrag_ID IN " +
                                         "(SELECT Auftrag_ID FROM Tabelle_Auftrag WHERE Hauptauftrag_ID = ?)";
            try (PreparedStatement psPos = conn.prepareStatement(sqlAuftragsposition)) {
                psPos.setLong(1, hauptauftragId);
                psPos.executeUpdate();
            }

            // 2. Lösche alle Subaufträge des Hauptauftrags
            String sqlAuftrag = "DELETE FROM Tabelle_Auftrag WHERE Hauptauftrag_ID = ?";
            try (PreparedStatement psAuftrag = conn.prepareStatement(sqlAuftrag)) {
                psAuftrag.setLong(1, hauptauftragId);
                psAuftrag.executeUpdate();
            }

            // 3. Lösche den Hauptauftrag selbst
            String sqlHauptauftrag = "DELETE FROM Tabelle_Hauptauftrag WHERE Hauptauftrag_ID = ?";
            try (PreparedStatement psHaupt = conn.prepareStatement(sqlHauptauftrag)) {
                psHaupt.setLong(1, hauptauftragId);
                int affected = psHaupt.executeUpdate();
                if (affected > 0) {
                    // Unused Herkuenfte are removed only when the Hauptauftrag row itself was
                    // actually deleted.
                    for (Long hid : herkunftKandidaten) {
                        herkunftRepo.loescheHerkunftWennKeinEinsatzMehr(conn, hid);
                    }
                    invalidiereFindByIdCache(hauptauftragId);
                    logger.logInfo("Hauptauftrag " + hauptauftragId + " wurde erfolgreich gelöscht");
                    return true;
                }
            }

            return false;
        });
    }
}
