package core.traceability;

import core.Config;
import core.DBManager;
import core.ProductConfigurationManager;
import core.TraceabilityConfig;

import dto.EinsatzDTO;
import dto.LosDTO;
import dto.ProduktionDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import repo.AuftragRepo;
import repo.AuftragspositionRepo;
import repo.EinsatzRepo;
import repo.HerkunftRepo;
import repo.LosRepo;
import repo.ProduktionRepo;
import repo.ProduktionspositionRepo;

import service.LosService;
import service.ProduktionService;

import util.AuditLogUtil;
import util.LogManager;
import util.LosAnzeige;
import util.LosNummerFormat;

/**
 * Manager-Klasse für die Erstellung und Verwaltung von Chargen-Eintragungen für Anlieferungen und Produktionen.
 * Einheitliche Chargen-Verwaltung System
 * 
 * Diese Klasse ermöglicht es:
 * - Automatisch Charge-IDs für Anlieferungen und Produktionen zu generieren
 * - Chargen-Einträge für abgeschlossene Anlieferungen und Produktionen zu erstellen
 * - Bestehende Anlieferungen und Produktionen mit Chargennummern zu versehen
 * - Verwaltung von Chargen für Anlieferungen und Produktionen
 * - Einheitliche Charge-ID-Generierung über Config-Einstellungen
 */
public class LosManager {

    private static final LogManager logger = LogManager.getInstance();

    /** Config: Losnummern verwenden (true/false). */
    private static final String CONFIG_USE_LOS = "charge.useLos";

    /**
     * Präfix für Losnummern (nur wenn Loswesen aktiv ist).
     */
    private static final String CONFIG_LOS_PREFIX = "charge.losPrefix";

    /**
     * Standard-Präfix für Losnummern.
     */
    private static final String DEFAULT_LOS_PREFIX = "LOS";

    /**
     * Standard: Losnummern sind deaktiviert (Chargennummer = Losnummer).
     */
    private static final boolean DEFAULT_USE_LOS = false;

    /** Maximale Anzahl von Versuchen für die Generierung der Chargennummer */
    private static final int CHARGE_ID_MAX_ATTEMPTS = 10;

    /** Standard-Startnummer für Chargennummern */
    private static final int CHARGE_ID_DEFAULT_NUMBER = 1;
    
    /** Format-Pattern für Losnummer: CCCC-YYYY-JJJ-NNNN */
    private static final String LOSNUMMER_PATTERN = "^[A-Z]+-\\d{4}-\\d{3}-\\d{4}$";
    
    /** Modulo-Wert für Timestamp-basierte Chargennummer-Generierung */
    private static final int LOSNUMMER_TIMESTAMP_MODULO = 10000;
    
    /** Kundennummer für Eigenaufträge */
    private static final int EIGENAUFTRAG_KND_ID = 1;
    
    /** Standard-Sorte für Einmalaufträge */
    private static final String SORTE_UNBEKANNT = "Unbekannt";
    
    /** Herkunftsart für Eigenbetrieb */
    private static final String HERKUNFTSART_EIGENBETRIEB = "Eigenbetrieb";
    
    /** Herkunftsart für Lohnanlieferung */
    private static final String HERKUNFTSART_LOHNANLIEFERUNG = "Lohnanlieferung";
    
    /** Methode für Herkunftseintragung: Auftraggeber */
    private static final String METHOD_AUFTRAGGEBER = "Auftraggeber";

    // Bulk-Verarbeitungskonstanten
    /** Batch-Größe für Bulk-Verarbeitung */
    private static final int BATCH_SIZE = 1;
    
    /** Pause zwischen Iterationen in Millisekunden */
    private static final int SLEEP_BETWEEN_ITERATIONS_MS = 50;
    
    /** Pause zwischen Batch-Verarbeitungen in Millisekunden */
    private static final int SLEEP_BETWEEN_BATCHES_MS = 100;

    // Thread-sichere Collections für bessere parallele Verarbeitung
    private static final ConcurrentHashMap<String, AtomicInteger> dailyChargeCounters = new ConcurrentHashMap<>();
    /**
     * Positive-only map from Auftrag ID to charge ID; it has no size limit and no expiry.
     */
    private static final ConcurrentHashMap<Integer, String> auftragChargeCache = new ConcurrentHashMap<>();

    // Gebündelte Services (Abfragen + Speichern ohne direkte Repo-Nutzung)
    private static final LosService chargeService = new LosService();

    private static final ProduktionService produktionService = new ProduktionService();

    /**
     * Separate LosService instance from chargeService; both work on Tabelle_Los.
     */
    private static final LosService losService = new LosService();

    // Repositories (Charge, Herkunft, Produktion)
    private static final HerkunftRepo herkunftRepo = new HerkunftRepo();

    private static final EinsatzRepo einsatzRepo = new EinsatzRepo();

    private static final AuftragRepo auftragRepo = new AuftragRepo();
    private static final ProduktionspositionRepo produktionspositionRepo = new ProduktionspositionRepo();
    private static final AuftragspositionRepo auftragspositionRepo = new AuftragspositionRepo();

    /** Lose (Charge); Tabelle ist weiterhin Tabelle_Los. */
    private static final LosRepo chargeRepo = new LosRepo();

    /**
     * Separate LosRepo instance from chargeRepo, used for Losnummer lookups and inserts.
     */
    private static final LosRepo losRepo = new LosRepo();

    private static final ProduktionRepo produktionRepo = new ProduktionRepo();

    // Statische Initialisierung
    static {
        // Only logs; a failure during class loading is reduced to a warning.
        try {
            logger.logDebug("LosManager wird initialisiert...");
            logger.logDebug("LosManager erfolgreich initialisiert");
        } catch (Exception e) {
            logger.logWarning("LosManager Initialisierung mit Warnung: " + e.getMessage());
        }
    }

    /**
     * Generiert eine eindeutige Charge-ID für einen Auftrag (Anlieferung)
     * Nur wenn Rückverfolgbarkeit global aktiviert ist
     * @param auftragId ID des Auftrags
     * @return Charge-ID oder null bei Fehler/Deaktiviert
     */
    public static String generateChargeId(int auftragId) {
        // Only the global traceability switch gates this path. isChargeAutoGenerateEnabled is not
        // consulted here, unlike generateChargeIdForMainDatabase.
        try {
            // Prüfe ob Rückverfolgbarkeit aktiviert ist
            if (!Config.isTraceabilityEnabled()) {
                logger.logInfo("Rückverfolgbarkeit ist deaktiviert - keine Chargennummer wird generiert für Auftrag " + auftragId);
                return null;
            }

            // Prüfe ob bereits eine Charge-ID für diesen Auftrag existiert
            if (chargeExistsForAuftrag(auftragId)) {
                return getChargeIdForAuftrag(auftragId);
            }

            // Kennung: Produktionsdatum (Auftrag) + laufende Nummer pro Stichtag.
            LocalDate tag = produktionsdatumFuerAuftrag(auftragId);
            int dailyNumber = getNextAvailableLosNumber(tag);
            String chargeId = buildLosIdOrThrow(tag, dailyNumber);

            // Speichere Charge-ID in der Datenbank
            if (saveChargeIdToDatabase(auftragId, chargeId)) {
                // Cache aktualisieren
                auftragChargeCache.put(auftragId, chargeId);

                // Rechtliche Konformität sicherstellen
                ensureLegalCompliance(chargeId, auftragId);

                logger.logInfo("Charge-ID " + chargeId + " für Auftrag " + auftragId + " generiert und gespeichert");
                return chargeId;
            } else {
                logger.logError("Fehler beim Speichern der Charge-ID " + chargeId + " für Auftrag " + auftragId, new Exception("Speichern fehlgeschlagen"));
                return null;
            }

        } catch (Exception e) {
            logger.logError("Fehler beim Generieren der Charge-ID für Auftrag " + auftragId, e);
            return null;
        }
    }

    /**
     * Generiert eine neue eindeutige Charge-ID für die Haupt-Datenbank
     * Nur wenn Rückverfolgbarkeit global aktiviert ist UND Chargennummern-Generierung aktiviert ist
     * @param prodId Produktions-ID
     * @return Charge-ID oder null bei Fehler/Deaktiviert
     */
    public static String generateChargeIdForMainDatabase(int prodId) {
        try {
            // Prüfe ob Rückverfolgbarkeit aktiviert ist
            if (!Config.isTraceabilityEnabled()) {
                logger.logInfo("Rückverfolgbarkeit ist deaktiviert - keine Chargennummer wird generiert für Produktion " + prodId);
                return null;
            }

            // Prüfe ob Chargennummern-Generierung aktiviert ist
            if (!TraceabilityConfig.isChargeAutoGenerateEnabled()) {
                logger.logInfo("Automatische Charge-ID-Generierung ist deaktiviert - keine Chargennummer wird generiert für Produktion " + prodId);
                return null;
            }

            // Prüfe ob bereits eine Charge-ID für diese Produktion-Datenbank existiert
            String existingChargeId = getExistingChargeIdForMainDatabase(prodId);
            // A blank stored value counts as no charge and leads straight to generation.
            if(existingChargeId != null && !existingChargeId.trim().isEmpty()) {
                // Prüfe ob das bestehende Format gültig ist
                if (isValidChargeId(existingChargeId)) {
                    logger.logInfo("Produktion " + prodId + " hat bereits gültige Charge-ID: " + existingChargeId + " - verwende bestehende");

                    // IMMER prüfen ob bereits Losnummer existiert (auch wenn Charge-ID vorhanden)
                    String existingLosnummer = getLosnummerForProduktion(prodId);
                    // The Losnummer is filled in even when the existing charge ID is reused, and
                    // only if it is still missing.
                    if (existingLosnummer == null || existingLosnummer.trim().isEmpty()) {
                        // Losnummer generieren
                        String losnummer = generateLosnummer(existingChargeId, null);

                        // Losnummer speichern
                        if (losnummer != null) {
                            saveLosnummerForProduktion(prodId, losnummer);
                        }
                    }

                    return existingChargeId;
                } else {
                    logger.logInfo("Produktion " + prodId + " hat alte Charge-ID " + existingChargeId + " - aktualisiere auf korrektes Format");
                    // Lösche alte Chargen dieser Produktion, damit eine neue Charge-ID im korrekten Format generiert wird
                    DBManager.inTransaction(conn -> {
                        List<LosDTO> chargen = chargeRepo.findByProduktion(conn, prodId);
                        chargeRepo.deleteByProduktion(conn, prodId);
                        for (LosDTO c : chargen) {
                            AuditLogUtil.logDelete("Tabelle_Los", c.getLosId(), "Alte Charge-ID-Format-Migration",
                                    c.getLosId(), null);
                        }
                        return null;
                    });
                }
            }

            // Stichtag: Produktionsdatum + laufende Nummer des Tages.
            LocalDate tag = produktionsdatumFuerProduktion(prodId);
            int dailyNumber = getNextAvailableLosNumber(tag);
            String chargeId = buildLosIdOrThrow(tag, dailyNumber);

            // Prüfe ob diese Charge-ID bereits existiert (falls gleichzeitige Generierung stattfand)
            int maxAttempts = 10;
            int attempts = 0;
            // Tries the computed number, then up to ten following numbers. If isChargeIdExists
            // hits an SQLException it reports "does not exist", which ends the loop early. Once
            // ten increments have been made, null is returned and nothing is saved.
            while (isChargeIdExists(chargeId) && attempts < maxAttempts) {
                logger.logWarning("Los-ID " + chargeId + " existiert bereits, generiere nächste verfügbare");
                dailyNumber++;
                chargeId = buildLosIdOrThrow(tag, dailyNumber);
                attempts++;
            }

            if (attempts >= maxAttempts) {
                logger.logError("Konnte nach " + maxAttempts + " Versuchen keine eindeutige Charge-ID generieren", new Exception("Maximale Versuche überschritten"));
                return null;
            }

            // Speichere Charge-ID in der Datenbank
            if (saveChargeIdForMainDatabase(prodId, chargeId)) {
                // Prüfe ob bereits eine Losnummer existiert
                String existingLosnummer = getLosnummerForProduktion(prodId);
                if (existingLosnummer == null || existingLosnummer.trim().isEmpty()) {
                    // Losnummer generieren
                    String losnummer = generateLosnummer(chargeId, null);

                    // Losnummer speichern (wird separat in der Datenbank gespeichert)
                    if (losnummer != null) {
                        saveLosnummerForProduktion(prodId, losnummer);
                    }
                }

                return chargeId;
            } else {
                logger.logError("Fehler beim Speichern der Charge-ID " + chargeId + " für Produktion " + prodId, new Exception("Speichern fehlgeschlagen"));
                return null;
            }

        } catch (Exception e) {
            logger.logError("Fehler beim Generieren der Charge-ID für Produktion " + prodId, e);
            return null;
        }
    }

    /**
     * Ermittelt die nächste verfügbare Los-Nummer für einen Stichtag (lfd. Nr. des Tages).
     */
    private static int getNextAvailableLosNumber(LocalDate produktionsdatum) {
        try {
            return chargeService.ermittleNaechsteVerfuegbareLosNummer(produktionsdatum);
        } catch (SQLException e) {
            logger.logError("Fehler beim Ermitteln der nächsten Los-Nummer für " + produktionsdatum, e);
            // A database error yields 1 as the day's number. Only the main-database path checks
            // the resulting ID for collisions before saving.
            return CHARGE_ID_DEFAULT_NUMBER;
        }
    }

    private static LocalDate produktionsdatumFuerProduktion(int prodId) {
        try {
            ProduktionDTO p = produktionService.findById(prodId);
            return toProduktionsdatum(p != null ? p.getProduktionsdatum() : null);
        } catch (Exception e) {
            // Any failure while reading the production falls back to today's date instead of
            // aborting generation.
            logger.logWarning("Produktionsdatum für Prod " + prodId + " nicht lesbar, verwende heute: " + e.getMessage());
            return LocalDate.now();
        }
    }

    private static LocalDate produktionsdatumFuerProduktion(java.sql.Connection conn, int prodId) throws java.sql.SQLException {
        ProduktionDTO p = produktionRepo.findById(conn, prodId);
        return toProduktionsdatum(p != null ? p.getProduktionsdatum() : null);
    }

    private static LocalDate produktionsdatumFuerAuftrag(int auftragId) {
        try {
            List<ProduktionDTO> produktionen = produktionService.findByAuftrag(auftragId);
            if (produktionen != null && !produktionen.isEmpty()) {
                return toProduktionsdatum(produktionen.get(0).getProduktionsdatum());
            }
        } catch (Exception e) {
            logger.logWarning("Produktionsdatum für Auftrag " + auftragId + " nicht lesbar, verwende heute: " + e.getMessage());
        }
        return LocalDate.now();
    }

    /**
     * A missing timestamp means today. The conversion uses the timestamp's local date-time,
     * without an explicit zone.
     */
    private static LocalDate toProduktionsdatum(java.sql.Timestamp ts) {
        if (ts == null) {
            return LocalDate.now();
        }
        return ts.toLocalDateTime().toLocalDate();
    }

    private static int getNextAvailableChargeNumber(int year, int dayOfYear) {
        LocalDate tag = LocalDate.ofYearDay(year, dayOfYear);
        return getNextAvailableLosNumber(tag);
    }

    /**
     * Ermittelt die nächste verfügbare Charge-Nummer für ein Jahr und Tag
     * @param year Jahr
     * @param dayOfYear Tag des Jahres
     * @param prefix Präfix für Losnummer (kann null sein)
     * @param format Format-String für Losnummer
     * @param padding Anzahl der Padding-Stellen für Sequenz
     * @return Nächste verfügbare Charge-Nummer
     */
    private static int getNextAvailableLosNumber(int year, int dayOfYear, String prefix, String format, int padding) {
        try {
            // Nummernermittlung in einer eigenen Transaktion
            DBManager.TransactionFunction<Integer> work = conn -> getNextAvailableLosNumber(conn, year, dayOfYear, prefix, format, padding);
            // Runs the lookup in its own transaction, separate from any caller's transaction. SQL
            // errors fall back to 1.
            return DBManager.inTransaction(work).intValue();
        } catch (SQLException e) {
            logger.logError("Fehler beim Ermitteln der nächsten Losnummer für " + year + "-" + dayOfYear, e);
            // Fallback: Erste Nummer in der Sequenz
            return CHARGE_ID_DEFAULT_NUMBER;
        }
    }

    /**
     * Ermittelt die nächste verfügbare Losnummer für ein Jahr/Tag (Transactional-Variante).
     * 
     * WICHTIG: Muss in einer Transaktion aufgerufen werden, um Race Conditions zu verhindern.
     * 
     * @param conn Datenbankverbindung (muss in Transaktion sein)
     * @param year Jahr
     * @param dayOfYear Tag des Jahres (1-365/366)
     * @param prefix Präfix (kann null sein)
     * @param format Format-Pattern mit Platzhaltern (z.B. "{PREFIX}-{YEAR}-{DAY}-{SEQUENCE}")
     * @param padding Anzahl Stellen für Sequenz-Nummer
     * @return Nächste verfügbare Sequenz-Nummer
     */
    private static int getNextAvailableLosNumber(Connection conn, int year, int dayOfYear, String prefix, String format, int padding) throws SQLException {
        // Sicherstellen, dass LIKE-Pattern mit %-Platzhalter endet (unabhängig vom Format)
        String pattern;
        // Builds the LIKE pattern for the day's existing numbers, always ending in "%". Example:
        // prefix "LOS", year 1, day 2 with a placeholder format gives "LOS-0001-002-%". With a
        // blank prefix the result starts with "-", as in "-0001-002-%".
        if (format.contains("{PREFIX}") || format.contains("{YEAR}") || format.contains("{DAY}")) {
            String prefixPart = (prefix != null && !prefix.trim().isEmpty()) ? prefix : "";
            pattern = String.format("%s-%04d-%03d-%%", prefixPart, year, dayOfYear);
        } else {
            // Formats without any of these placeholders use year and day joined without a dash.
            // Example: prefix "LOS", year 1, day 2 gives "LOS-0001002-%". Without a prefix it
            // gives "0001002-%".
            if (prefix != null && !prefix.trim().isEmpty() && !format.contains("{PREFIX}")) {
                pattern = String.format("%s-%04d%03d-%%", prefix, year, dayOfYear);
            } else {
                pattern = String.format("%04d%03d-%%", year, dayOfYear);
            }
        }

        String lastLosnummer = losRepo.findeLetzteLosIdFuerDatum(conn, pattern);

        // Wenn keine Losnummer gefunden wurde, starte mit 1
        int nextNumber = CHARGE_ID_DEFAULT_NUMBER;

        // The sequence is the segment after the last "-" of the ID the repository returns.
        // Example: "LOS-0001-002-0007" yields 8. A non-numeric last segment or no result leaves
        // the value at 1.
        if (lastLosnummer != null && !lastLosnummer.trim().isEmpty()) {
            // Extrahiere die Sequenz-Nummer aus der Losnummer
            String[] parts = lastLosnummer.split("-");
            if (parts.length > 0) {
                String lastPart = parts[parts.length - 1]; // Letzter Teil ist die Sequenz
                try {
                    int lastNumber = Integer.parseInt(lastPart);
                    nextNumber = lastNumber + 1;
                } catch (NumberFormatException e) {
                    // Falls die Extraktion fehlschlägt, verwende Standardwert
                    logger.logDebug("Konnte Sequenznummer aus Losnummer " + lastLosnummer + " extrahieren, verwende 1");
                }
            }
        }

        return nextNumber;
    }

    /**
     * Ruft die Charge-ID für einen Auftrag ab
     * @param auftragId ID des Auftrags
     * @return Charge-ID oder null
     */
    public static String getChargeIdForAuftrag(int auftragId) {
        try {
            return chargeService.findChargeIdByAuftrag(auftragId);

        } catch (SQLException e) {
            logger.logError("Fehler beim Abrufen der Charge-ID für Auftrag " + auftragId, e);
        }
        return null;
    }

    /**
     * Ruft die Charge-ID für eine Produktion-Datenbank ab
     * @param prodId Produktions-ID
     * @return Charge-ID oder null
     */
    public static String getChargeIdForProd(int prodId) {
        try {
            return chargeService.findChargeIdByProduktion(prodId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Abrufen der Charge-ID für Produktion " + prodId, e);
        }
        return null;
    }

    /**
     * Ruft die Charge-ID für eine Produktion-Datenbank ab
     * WICHTIG: Generiert getrennte Losnummer wenn Charge-ID existiert ABER Losnummer nicht
     * @param prodId Produktions-ID
     * @return Charge-ID oder null
     */
    public static String getChargeIdForMainDatabase(int prodId) {
        // Diese Methode ruft die neue getChargeIdForProd auf
        String chargeId = getChargeIdForProd(prodId);

        // WICHTIG: Wenn Charge-ID existiert, aber Losnummer fehlt, generiere Losnummer
        if (chargeId != null && !chargeId.trim().isEmpty() && isLosnummerEnabled()) {
            String existingLosnummer = getLosnummerForProduktion(prodId);
            if (existingLosnummer == null || existingLosnummer.trim().isEmpty()) {
                // Generiere Losnummer
                String losnummer = generateLosnummer(chargeId, null);

                // Losnummer speichern
                if (losnummer != null) {
                    saveLosnummerForProduktion(prodId, losnummer);
                    logger.logDebug("Losnummer " + losnummer + " für Produktion " + prodId + " generiert (Charge-ID existiert bereits)");
                }
            }
        }

        return chargeId;
    }

    /**
     * Prüft ob bereits eine Charge-ID für eine Produktion-Datenbank existiert
     * @param prodId Produktions-ID
     * @return Bestehende Charge-ID oder null
     */
    private static String getExistingChargeIdForMainDatabase(int prodId) {
        try {
            return chargeService.findChargeIdByProduktion(prodId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Prüfen der bestehenden Charge-ID für Produktion " + prodId, e);
            return null;
        }
    }

    /**
     * Ruft die Produktionen mit ihren Chargennummern ab
     * @return Liste der Produktionen mit Chargennummern
     */
    public static List<Map<String, Object>> getProduktionWithChargen() {
        try {
            return produktionService.findeMitChargen();

        } catch (SQLException e) {
            logger.logError("Fehler beim Abrufen der Produktionsdaten mit Chargen", e);
            return new ArrayList<>();
        }
    }

    /**
     * Ruft die Haupt-Datenbanken mit ihren Chargennummern ab
     * @return Liste der Haupt-Datenbanken mit Chargennummern
     */
    public static List<Map<String, Object>> getMainDatabasesWithCharges() {
        return getProduktionWithChargen();
    }

    /**
     * Prüft ob bereits eine Charge-ID für einen Auftrag existiert
     * Verwendet Cache für bessere Performance, fällt bei Datenbankfehlern auf Cache zurück
     * @param auftragId ID des Auftrags
     * @return true wenn Charge-ID existiert
     */
    public static boolean chargeExistsForAuftrag(int auftragId) {
        try {
            // Prüfe Cache zuerst
            if (auftragChargeCache.containsKey(auftragId)) {
                return true;
            }

            boolean exists = chargeService.existiertChargeFuerAuftrag(auftragId);

            // Cache aktualisieren
            if (exists) {
                // The map is filled only when the follow-up lookup returns a non-null ID.
                String chargeId = getChargeIdForAuftrag(auftragId);
                if (chargeId != null) {
                    auftragChargeCache.put(auftragId, chargeId);
                }
            }

            return exists;

        } catch (SQLException e) {
            // On a database error the answer comes from the cache alone, so an uncached Auftrag
            // reads as having no charge.
            logger.logWarning("Fehler beim Prüfen der Charge-Existenz für Auftrag " + auftragId + " - verwende Cache");
            // Fallback: Prüfe nur Cache
            return auftragChargeCache.containsKey(auftragId);
        }
    }

    /**
     * Prüft ob eine Charge-ID bereits in der Datenbank existiert
     * @param chargeId Die zu prüfende Charge-ID
     * @return true wenn Charge-ID existiert, false sonst
     */
    private static boolean isChargeIdExists(String chargeId) {
        try {
            return chargeService.existiertChargeId(chargeId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Prüfen der Charge-ID " + chargeId, e);
            return false;
        }
    }

    /**
     * Zählt die Anzahl der Haupt-Datenbanken ohne Chargennummer
     * @return Anzahl der Haupt-Datenbanken ohne Chargennummer
     */
    public static int countMainDatabasesWithoutChargeNumber() {
        try {
            return chargeService.zaehleProduktionenOhneCharge();

        } catch (SQLException e) {
            logger.logError("Fehler beim Zählen der Produktionen ohne Chargennummer", e);
        }
        return 0;
    }

    /**
     * Erstellt automatisch Chargen für alle vorhandenen Produktionen ohne Charge
     * Nur wenn Rückverfolgbarkeit global aktiviert ist
     * @return Anzahl der erstellten Chargen
     */
    public static int createChargesForAllMainDatabases() {
        try {
            // Prüfe ob Rückverfolgbarkeit aktiviert ist
            if (!Config.isTraceabilityEnabled()) {
                logger.logInfo("Rückverfolgbarkeit ist deaktiviert - keine automatische Chargen-Erstellung");
                return 0;
            }

            List<Map<String, Object>> produktionen = produktionService.findeProduktionenOhneCharge();

            int createdCount = 0;
            // Any exception in the loop ends it and returns 0, discarding the count of charges
            // already created.
            for (Map<String, Object> produktion : produktionen) {
                Integer prodId = (Integer) produktion.get("Prod_ID");
                Integer auftragId = (Integer) produktion.get("Auftrag_ID");

                if (prodId != null && auftragId != null) {
                    // Charges here are keyed by Auftrag, not by production.
                    // isChargeAutoGenerateEnabled is not checked on this path.
                    String chargeId = generateChargeId(auftragId);
                    if (chargeId != null) {
                        createdCount++;
                        logger.logInfo("Charge " + chargeId + " für Produktion " + prodId + " (Auftrag " + auftragId + ") erstellt");
                    }
                }
            }

            logger.logInfo("Automatische Chargen-Erstellung abgeschlossen: " + createdCount + " Chargen erstellt");
            return createdCount;

        } catch (Exception e) {
            logger.logError("Fehler bei der automatischen Chargen-Erstellung", e);
            return 0;
        }
    }

    /**
     * Erstellt fehlende Chargen für Haupt-Datenbanken über die Produktions-ID
     * @return Anzahl der erstellten Chargen
     */
    public static int createMissingCharges() {
        try {
            // Prüfe ob Rückverfolgbarkeit aktiviert ist
            if (!Config.isTraceabilityEnabled()) {
                logger.logInfo("Rückverfolgbarkeit ist deaktiviert - keine automatische Chargen-Erstellung");
                return 0;
            }

            // Prüfe ob Chargennummern-Generierung aktiviert ist
            if (!TraceabilityConfig.isChargeAutoGenerateEnabled()) {
                logger.logInfo("Automatische Charge-ID-Generierung ist deaktiviert - keine automatische Chargen-Erstellung");
                return 0;
            }

            List<Map<String, Object>> produktionen = produktionService.findeProduktionenOhneCharge();

            int createdCount = 0;
            for (Map<String, Object> produktion : produktionen) {
                Integer prodId = (Integer) produktion.get("Prod_ID");

                if (prodId != null) {
                    // Each production is handled by the production-keyed generator, which applies
                    // both switches again itself.
                    String chargeId = generateChargeIdForMainDatabase(prodId);
                    if (chargeId != null) {
                        createdCount++;
                        logger.logInfo("Charge " + chargeId + " für Produktion " + prodId + " erstellt");
                    }
                }
            }

            if (createdCount > 0) {
                logger.logInfo("Automatisch " + createdCount + " Charge-Einträge erstellt");
            }

            return createdCount;

        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der Charge-Einträge", e);
            return 0;
        }
    }

    /**
     * Generiert fehlende Losnummern für Produktionen
     * @return Anzahl der generierten Losnummern
     */
    public static int generateMissingLosnummern() {
        try {
            // Prüfe ob Rückverfolgbarkeit aktiviert ist
            if (!Config.isTraceabilityEnabled()) {
                logger.logInfo("Rückverfolgbarkeit ist deaktiviert - keine Losnummer-Generierung");
                return 0;
            }

            // Prüfe ob Losnummern aktiviert sind
            if (!isLosnummerEnabled()) {
                logger.logInfo("Losnummern sind deaktiviert - keine Losnummer-Generierung");
                return 0;
            }

            // Hole alle Produktionen ohne Losnummer
            List<Map<String, Object>> produktionen = losService.findeProduktionenOhneLos();

            int generatedCount = 0;
            for (Map<String, Object> produktion : produktionen) {
                Integer prodId = (Integer) produktion.get("Prod_ID");

                if (prodId != null) {
                    // Hole Los-ID (falls vorhanden)
                    String chargeId = (String) produktion.get("Los_ID");

                    // Losnummer generieren (auch ohne Los-ID)
                    String losnummer;
                    // A blank Los_ID is treated like a missing one. The generated number never
                    // depends on it, and it only appears in the log text.
                    if (chargeId != null && !chargeId.trim().isEmpty()) {
                        losnummer = generateLosnummer(chargeId, null);
                    } else {
                        // Generiere Losnummer ohne Los-ID
                        losnummer = generateLosnummer(null, null);
                    }

                    // Losnummer speichern
                    if (losnummer != null && saveLosnummerForProduktion(prodId, losnummer)) {
                        generatedCount++;
                        logger.logDebug("Losnummer " + losnummer + " für Produktion " + prodId + " generiert" + (chargeId != null ? " (mit Charge-ID " + chargeId + ")" : " (ohne Charge-ID)"));
                    }
                }
            }

            if (generatedCount > 0) {
                logger.logInfo("Automatisch " + generatedCount + " Losnummern generiert");
            }

            return generatedCount;

        } catch (Exception e) {
            logger.logError("Fehler beim Generieren der Losnummern", e);
            return 0;
        }
    }

    
    
    /**
     * Weist allen existierenden Haupt-Datenbanken Chargennummern zu
     * Erstellt nur Einträge in Tabelle_Los
     * @return Anzahl der erfolgreich zugewiesenen Chargennummern
     */
    public static int assignChargeNumbersToExistingMainDatabases() {
        try {
            // Prüfe ob Rückverfolgbarkeit aktiviert ist
            if (!Config.isTraceabilityEnabled()) {
                logger.logInfo("Rückverfolgbarkeit ist deaktiviert - keine automatische Chargennummer-Zuweisung");
                return 0;
            }

            // Prüfe ob Chargennummern-Generierung aktiviert ist
            if (!TraceabilityConfig.isChargeAutoGenerateEnabled()) {
                logger.logInfo("Automatische Charge-ID-Generierung ist deaktiviert - keine nachträgliche Zuweisung");
                return 0;
            }

            // Prüfe ob automatische Zuweisung für existierende Produktionen aktiviert ist
            if (!TraceabilityConfig.isAssignExistingEnabled()) {
                logger.logInfo("Automatische Zuweisung für bestehende Produktionen ist deaktiviert");
                return 0;
            }

            logger.logInfo("Starte automatische Chargennummer-Zuweisung für bestehende Produktionen...");

            // Hole alle Auftrags-IDs ohne Chargen-Eintrag
            List<Integer> auftragIds = produktionService.findeAuftragIdsOhneCharge();

            if (auftragIds == null || auftragIds.isEmpty()) {
                logger.logInfo("Keine Produktionen ohne Chargennummer gefunden");
                return 0;
            }

            logger.logInfo("Gefunden: " + auftragIds.size() + " Produktionen ohne Chargennummer");

            int successCount = 0;
            int errorCount = 0;

            // Verarbeite in Batches für weniger Last
            for (int i = 0; i < auftragIds.size(); i += BATCH_SIZE) {
                int endIndex = Math.min(i + BATCH_SIZE, auftragIds.size());
                List<Integer> batch = auftragIds.subList(i, endIndex);

                for (Integer auftragId : batch) {
                    try {
                        // Generiere Charge-ID für die Produktion (jeder Auftrag bekommt einen eigenen Eintrag)
                        String chargeId = generateChargeId(auftragId);

                        if (chargeId != null) {
                            successCount++;
                            // Detailliertes Logging wird bereits in generateChargeId() durchgeführt
                        } else {
                            errorCount++;
                        }

                    } catch (Exception e) {
                        logger.logError("Fehler beim Generieren der Charge-ID für Auftrag " + auftragId, e);
                        errorCount++;
                    }

                    // Pause zwischen Iterationen für weniger Last
                    try {
                        Thread.sleep(SLEEP_BETWEEN_ITERATIONS_MS);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before breaking. The next sleep then
                        // throws at once, which also ends the outer loop.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                // Pause zwischen Batches für noch weniger Last
                if (i + BATCH_SIZE < auftragIds.size()) {
                    try {
                        Thread.sleep(SLEEP_BETWEEN_BATCHES_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // Finales Logging
            if (successCount > 0 || errorCount > 0) {
                String message = "Chargenzuweisung: " + successCount + " erfolgreich";
                if (errorCount > 0) {
                    message += ", " + errorCount + " Fehler";
                }
                logger.logInfo(message);
            } else {
                logger.logInfo("Keine Chargenzuweisungen erforderlich");
            }

            // Only successes are returned; failures show up in the log alone.
            return successCount;

        } catch (Exception e) {
            logger.logError("Fehler bei der automatischen Chargennummer-Zuweisung", e);
            return 0;
        }
    }

    /**
     * Speichert die Charge-ID in der Datenbank
     * @param auftragId ID des Auftrags
     * @param chargeId Die zu speichernde Charge-ID
     * @return true bei Erfolg
     */
    private static boolean saveChargeIdToDatabase(int auftragId, String chargeId) {
        try {
            return chargeService.speichereChargeFuerAuftrag(auftragId, chargeId);

        } catch (IllegalArgumentException e) {
            logger.logWarning("Fehler beim Speichern der Charge-ID " + chargeId + " für Auftrag " + auftragId + ": " + e.getMessage());
            return false;
        } catch (SQLException e) {
            logger.logError("Fehler beim Speichern der Charge-ID " + chargeId + " für Auftrag " + auftragId, e);
            return false;
        }
    }

    /**
     * Speichert die Charge-ID für eine Haupt-Datenbank in der Datenbank
     * @param prodId ID der Haupt-Datenbank
     * @param chargeId Die zu speichernde Charge-ID
     * @return true bei Erfolg
     */
    private static boolean saveChargeIdForMainDatabase(int prodId, String chargeId) {
        try {
            return chargeService.speichereChargeFuerProduktion(prodId, chargeId);

        } catch (IllegalArgumentException e) {
            logger.logWarning("Fehler beim Speichern der Charge-ID " + chargeId + " für Produktion " + prodId + ": " + e.getMessage());
            return false;
        } catch (SQLException e) {
            logger.logError("Fehler beim Speichern der Charge-ID " + chargeId + " für Produktion " + prodId, e);
            return false;
        }
    }

    /**
     * Stellt sicher, dass das Erstellungsdatum für eine Charge gesetzt ist
     * @param chargeId Die Charge-ID
     * @return true bei Erfolg
     */
    public static boolean ensureCreationDateSet(String chargeId) {
        try {
            return chargeService.setzeErstellungsdatum(chargeId);
        } catch (Exception e) {
            logger.logDebug("Erstellungsdatum konnte nicht gesetzt werden: " + e.getMessage());
            return false;
        }
    }

    /**
     * Zentrale Nachbearbeitung nach erfolgreichem Speichern einer Produktion.
     * <ul>
     *   <li>Erstellt bei neu angelegten Produktionen eine Charge-ID, falls die automatische Charge-Generierung aktiv ist.</li>
     *   <li>Nachholung: automatische Herkunft und {@code Menge_kg}, falls noch nicht vorhanden.</li>
     * </ul>
     * Fehler werden protokolliert und nicht weitergereicht.
     *
     * @param prodId              ID der Produktion
     * @param auftragId           zugeordneter Auftrag
     * @param neuErstellt         true, wenn die Produktion gerade neu angelegt wurde
     * @param autoMengeEnabled    Schalter für automatische Menge_kg
     */
    public static void applyPostProduktionTraceability(int prodId, int auftragId, boolean neuErstellt,
                                                       boolean autoMengeEnabled) {
        // Catches Throwable, so even Errors from the post-processing never reach the code that
        // saved the production.
        try {
            applyPostProduktionTraceabilityInternal(prodId, auftragId, neuErstellt, autoMengeEnabled);
        } catch (Throwable t) {
            logger.logError("LosManager: Nachbearbeitung Rückverfolgbarkeit fehlgeschlagen (Prod "
                    + prodId + ", Auftrag " + auftragId + ")", t);
        }
    }

    private static void applyPostProduktionTraceabilityInternal(int prodId, int auftragId,
                                                                boolean neuErstellt,
                                                                boolean autoMengeEnabled) throws SQLException {
        boolean autoOrigin = TraceabilityConfig.isAutoOriginEnabled()
                && METHOD_AUFTRAGGEBER.equals(TraceabilityConfig.getAutoOriginMethod());
        boolean chargeAutoGen = TraceabilityConfig.isChargeAutoGenerateEnabled();
        boolean losEnabled = isLosnummerEnabled();
        boolean traceabilityEnabled = Config.isTraceabilityEnabled();

        // Returns before opening a transaction when none of the three jobs applies: auto origin,
        // auto Menge_kg, or a new production with traceability and either charge or Los generation
        // switched on.
        if (!autoOrigin && !autoMengeEnabled
                && !(neuErstellt && traceabilityEnabled && (chargeAutoGen || losEnabled))) {
            return;
        }

        DBManager.inTransactionVoid(conn -> {
            String cid = null;
            // Charge and Losnummer are only created for newly created productions. Existing ones
            // just reuse what is stored.
            if (neuErstellt && traceabilityEnabled) {
                if (chargeAutoGen) {
                    // Reuses a valid stored ID, otherwise generates and writes one within this
                    // transaction.
                    cid = resolveOrCreateChargeIdInTransaction(conn, prodId);
                } else {
                    logger.logInfo("LosManager: Automatische Charge-ID-Generierung ist deaktiviert");
                }
                if (losEnabled) {
                    ensureLosnummerInTransaction(conn, prodId, cid);
                }
            }

            // If no ID was produced above, falls back to the charge stored for the production,
            // then to the one stored for the Auftrag. Later steps need a non-blank cid, otherwise
            // they do nothing.
            if (cid == null || cid.trim().isEmpty()) {
                cid = chargeRepo.findChargeIdByProduktion(conn, prodId);
            }
            if (cid == null || cid.trim().isEmpty()) {
                cid = chargeRepo.findChargeIdByAuftrag(conn, auftragId);
            }

            if (cid == null || cid.trim().isEmpty()) {
                if (autoOrigin && chargeAutoGen) {
                    logger.logWarning("LosManager: Keine Charge-ID für Auftrag " + auftragId
                            + ", überspringe automatische Herkunftseintragung");
                }
                if (autoMengeEnabled) {
                    logger.logWarning("LosManager: Keine Charge-ID für Auftrag " + auftragId
                            + ", keine automatische Menge_kg/Herkunft");
                }
                return;
            }

            // Origin must run before the Menge step. Both steps create an Einsatz for the same
            // charge, and the order decides which of them writes the Herkunft row.
            if (autoOrigin) {
                if (!einsatzRepo.existiertEinsatzByCharge(conn, cid)) {
                    createAutomaticOriginEntryInTransaction(conn, prodId, auftragId, cid);
                } else {
                    logger.logInfo("LosManager: Herkunftseintrag für Charge " + cid
                            + " existiert bereits, überspringe Erstellung");
                }
            }

            // The Menge step only runs when no Einsatz exists yet for cid. If the origin step
            // above has just created one, this step is skipped, and Menge_kg is whatever the
            // origin entry stored. Because of this guard, the update branch inside
            // createAutomaticMengeEntryInTransaction is never reached from here.
            if (autoMengeEnabled && !einsatzRepo.existiertEinsatzByCharge(conn, cid)) {
                if (createAutomaticMengeEntryInTransaction(conn, auftragId, cid)) {
                    logger.logInfo("LosManager: Automatische Menge_kg für Auftrag " + auftragId
                            + " und Charge " + cid + " angelegt/ergänzt");
                }
            }
        });
    }

    /**
     * Löst eine vorhandene gültige Charge-ID auf oder generiert eine neue innerhalb der Transaktion.
     */
    private static String resolveOrCreateChargeIdInTransaction(Connection conn, int prodId) throws SQLException {
        String existing = chargeRepo.findChargeIdByProduktion(conn, prodId);
        if (existing != null && !existing.trim().isEmpty() && isValidChargeId(existing)) {
            logger.logInfo("Produktion " + prodId + " hat bereits gültige Charge-ID: "
                    + existing + " - verwende bestehende");
            return existing;
        }

        LocalDate tag = produktionsdatumFuerProduktion(conn, prodId);
        int dailyNumber = ermittleNaechsteLosNummerInTransaction(conn, tag);
        String chargeId;
        int attempts = 0;
        try {
            chargeId = buildLosIdOrThrow(tag, dailyNumber);
        } catch (IllegalStateException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
        // Transactional counterpart of the retry in generateChargeIdForMainDatabase. It probes at
        // most ten following numbers and then throws SQLException instead of returning null, so
        // nothing from this call is saved.
        while (chargeRepo.existiertChargeId(conn, chargeId) && attempts < CHARGE_ID_MAX_ATTEMPTS) {
            dailyNumber++;
            try {
                chargeId = buildLosIdOrThrow(tag, dailyNumber);
            } catch (IllegalStateException ex) {
                throw new SQLException(ex.getMessage(), ex);
            }
            attempts++;
        }
        if (attempts >= CHARGE_ID_MAX_ATTEMPTS) {
            throw new SQLException("Keine eindeutige Charge-ID nach " + CHARGE_ID_MAX_ATTEMPTS + " Versuchen");
        }

        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
        // A production that already has a Los row with an invalid ID gets that first row rewritten
        // with the new ID. Its Bemerkung is kept, and its Status is kept or set to "Aktiv" when
        // null. Only a production without any row gets a fresh insert.
        List<LosDTO> existierendeChargen = chargeRepo.findByProduktion(conn, prodId);
        if (!existierendeChargen.isEmpty()) {
            LosDTO existierende = existierendeChargen.get(0);
            LosDTO updateDto = new LosDTO(chargeId, existierende.getProdId(),
                    existierende.getBemerkung(),
                    existierende.getStatus() != null ? existierende.getStatus() : "Aktiv",
                    now);
            chargeRepo.update(conn, updateDto);
            AuditLogUtil.logUpdate(conn, "Tabelle_Los",
                    chargeId, "Record", null, "aktualisiert");
            logger.logInfo("Charge-ID " + chargeId + " für Produktion " + prodId + " aktualisiert");
        } else {
            LosDTO dto = new LosDTO(chargeId, prodId, null, now);
            chargeRepo.insert(conn, dto);
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("Prod_ID", String.valueOf(prodId));
            fields.put("Status", "Aktiv");
            fields.put("Erstellt_Am", AuditLogUtil.auditValue(now));
            // The insert is audited on the same connection, so the audit entry joins the caller's
            // transaction.
            AuditLogUtil.logInsertWithFields(conn, "Tabelle_Los",
                    chargeId, fields, chargeId, "EU-Verordnung (EG) 178/2002 Art. 18");
            logger.logInfo("Charge-ID " + chargeId + " für Produktion " + prodId
                    + " erstellt mit Status Aktiv");
        }
        return chargeId;
    }

    /** Nächste Tages-Laufnummer: höchste vorhandene laufende Nummer des Tages + 1 */
    private static int ermittleNaechsteLosNummerInTransaction(Connection conn, LocalDate tag) throws SQLException {
        // Counts on the highest running number for the day under the current LosNummerFormat. A
        // reported maximum of 0 makes numbering start at 1.
        int max = chargeRepo.findeHoechsteLfdNummer(conn, LosNummerFormat.aktuell(), tag);
        return max + 1;
    }

    private static int ermittleNaechsteChargeNummerInTransaction(Connection conn, int year, int dayOfYear)
            throws SQLException {
        return ermittleNaechsteLosNummerInTransaction(conn, LocalDate.ofYearDay(year, dayOfYear));
    }

    /**
     * An existing Losnummer for the production is kept; nothing is inserted then.
     */
    private static void ensureLosnummerInTransaction(Connection conn, int prodId, String chargeId) throws SQLException {
        String existingLosnummer = losRepo.findLosIdByProduktion(conn, prodId);
        if (existingLosnummer != null && !existingLosnummer.trim().isEmpty()) {
            logger.logDebug("Produktion " + prodId + " hat bereits Losnummer: " + existingLosnummer);
            return;
        }
        String losnummer = generateLosnummerInTransaction(conn, chargeId);
        // Only a non-blank number is inserted, so the disabled Losnummer switch leads to no row.
        if (losnummer != null && !losnummer.trim().isEmpty()) {
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            LosDTO losDto = new LosDTO(losnummer, prodId, chargeId, null, now);
            losRepo.insert(conn, losDto);
            logger.logInfo("Los-ID " + losnummer + " für Produktion " + prodId + " erstellt");
        }
    }

    private static String generateLosnummerInTransaction(Connection conn, String chargeId) throws SQLException {
        if (!Config.isTraceabilityEnabled() || !isLosnummerEnabled()) {
            return null;
        }
        String losPrefix = getLosPrefix();
        String format = TraceabilityConfig.getTraceabilityValue("charge.los.format", null);
        if (format == null || format.trim().isEmpty()) {
            format = "{PREFIX}-{YEAR}-{DAY}-{SEQUENCE}";
        }
        int padding = TraceabilityConfig.getLosSequencePadding();
        // Losnummern take today's date, while charge IDs use the production date. The two can
        // differ for back-dated productions.
        LocalDate today = LocalDate.now();
        int year = today.getYear();
        int dayOfYear = today.getDayOfYear();
        // Uses the caller's connection, so the lookup sees rows already written in the same
        // transaction.
        int losNumber = getNextAvailableLosNumber(conn, year, dayOfYear, losPrefix, format, padding);
        // Throws when the number exceeds what the padding can show or is below 1. Here the
        // exception leaves the transaction; generateLosnummer catches it and returns null instead.
        ensureSequenceWithinDailyLimit(losNumber, padding, "Losnummer");
        return formatLosnummer(format, losPrefix, year, dayOfYear, losNumber, padding);
    }

    /**
     * Erstellt automatisch einen Herkunftseintrag für Lohnanlieferungen und Eigenbetrieb.
     * Transaktional: Herkunft + Einsatz in einer Transaktion.
     * 
     * @param prodId Produktions-ID
     * @param auftragId Auftrags-ID
     * @param chargeId Charge-ID für die Verknüpfung
     * @return true bei Erfolg, false bei Fehler
     */
    public static boolean createAutomaticOriginEntry(int prodId, int auftragId, String chargeId) {
        // A blank charge ID returns false before any transaction is opened.
        if (chargeId == null || chargeId.trim().isEmpty()) {
            logger.logWarning("LosManager: Keine Charge-ID für automatische Herkunftseintragung übergeben");
            return false;
        }
        
        try {
            // Komplette Herkunft-Erstellung in einer Transaktion
            return DBManager.inTransaction(conn -> {
                return createAutomaticOriginEntryInTransaction(conn, prodId, auftragId, chargeId);
            });
        } catch (Throwable t) {
            logger.logError("Fehler bei automatischer Herkunftseintragung für Charge " + chargeId, t);
            return false;
        }
    }
    
    /**
     * Transactional-Variante von createAutomaticOriginEntry.
     * 
     * WICHTIG: Muss in einer Transaktion aufgerufen werden.
     * 
     * @param conn Datenbankverbindung (muss in Transaktion sein)
     * @param prodId Produktions-ID
     * @param auftragId Auftrags-ID
     * @param chargeId Charge-ID für die Verknüpfung
     * @return true bei Erfolg
     */
    private static boolean createAutomaticOriginEntryInTransaction(Connection conn, int prodId, int auftragId, String chargeId) throws SQLException {
        // Prüfe ob bereits ein Herkunftseintrag für diese Charge existiert
        // ✅ WICHTIG: In Transaktion auch prüfen (verhindert doppelte Einträge)
        boolean exists = einsatzRepo.existiertEinsatzByCharge(conn, chargeId);
        
        if (exists) {
            logger.logInfo("LosManager: Herkunftseintrag für Charge " + chargeId + " existiert bereits, überspringe Erstellung");
            // An existing Einsatz counts as success, so repeated calls do not create duplicates.
            return true; // Bereits vorhanden, kein Fehler
        }
        
        // Menge_kg auf Herkunft: 1) explizit bereits gesetzt, 2) optional aus Auftragsmenge nach Ausbeute
        Double vorhandeneMenge = herkunftRepo.findMengeByCharge(conn, requireProdId(conn, chargeId));
        // The computed kg value is only loaded when no stored amount exists, and may itself be
        // null.
        Double mengeFuerInsert = vorhandeneMenge != null ? vorhandeneMenge : berechneAutoMengeKgAusAuftragUndYield(conn, auftragId);
        if (vorhandeneMenge != null) {
            logger.logDebug("LosManager: Verwende vorhandene explizite Menge: " + vorhandeneMenge + " kg");
        } else if (mengeFuerInsert != null) {
            logger.logDebug("LosManager: Verwende berechnete Auto-Menge_kg: " + mengeFuerInsert + " kg (Liter / Ausbeute)");
        } else {
            logger.logDebug("LosManager: Keine Litermenge — Herkunft ohne Menge_kg");
        }

        // Automatische Herkunftseintragung (Methode: Auftraggeber)
        String method = TraceabilityConfig.getAutoOriginMethod();
        
        // Only the "Auftraggeber" method creates an entry. Any other configured method returns
        // false without writing.
        if (METHOD_AUFTRAGGEBER.equals(method)) {
            // Lade Auftragsdaten (Knd_ID und Sorte)
            logger.logDebug("LosManager: Lade Auftragsdaten für Auftrag " + auftragId);
            AuftragRepo.AuftragDaten auftragDaten = auftragRepo.loadAuftragDaten(conn, auftragId);
            
            // When the Auftrag has no positive Knd_ID, the customer of its Hauptauftrag is tried.
            // Without a positive ID from either source the entry is not created and false is
            // returned.
            if (auftragDaten == null || auftragDaten.kndId == null || auftragDaten.kndId <= 0) {
                // Fallback: Versuche Knd_ID über Hauptauftrag zu holen
                if (auftragDaten != null && auftragDaten.hauptauftragId != null && auftragDaten.hauptauftragId > 0) {
                    logger.logDebug("LosManager: Knd_ID nicht direkt in Tabelle_Auftrag gefunden, hole über Hauptauftrag " + auftragDaten.hauptauftragId);
                    int kndId = auftragRepo.getKundenIdFromHauptauftrag(conn, auftragDaten.hauptauftragId);
                    if (kndId > 0) {
                        auftragDaten.kndId = kndId;
                        logger.logDebug("LosManager: Knd_ID " + auftragDaten.kndId + " über Hauptauftrag " + auftragDaten.hauptauftragId + " gefunden");
                    }
                }
                
                if (auftragDaten == null || auftragDaten.kndId == null || auftragDaten.kndId <= 0) {
                    logger.logWarning("LosManager: Keine gültige Knd_ID für Auftrag " + auftragId + " gefunden");
                    return false;
                }
            }
            
            logger.logDebug("LosManager: Auftragsdaten geladen - Knd_ID: " + auftragDaten.kndId + ", Sorte: " + auftragDaten.sorte);
            
            // Prüfe ob es ein Eigenauftrag ist (Knd_ID = EIGENAUFTRAG_KND_ID)
            boolean isEigenauftrag = (auftragDaten.kndId == EIGENAUFTRAG_KND_ID);
            
            boolean success;
            if (isEigenauftrag) {
                // Eigenbetrieb: Knd_ID 1
                logger.logDebug("LosManager: Eigenauftrag erkannt - erstelle Herkunftseintrag 'Eigenbetrieb'");
                success = createHerkunftEintragInTransaction(conn, chargeId, auftragDaten.kndId, HERKUNFTSART_EIGENBETRIEB,
                                                              mengeFuerInsert, // Menge_kg oder null
                                                              null);   // Sorte
            } else {
                // Normale Lohnanlieferung: Knd_ID aus Auftrag
                logger.logDebug("LosManager: Normaler Auftrag - erstelle Herkunftseintrag 'Lohnanlieferung'");
                success = createHerkunftEintragInTransaction(conn, chargeId, auftragDaten.kndId, HERKUNFTSART_LOHNANLIEFERUNG,
                                                             mengeFuerInsert, // Menge_kg oder null
                                                             null);   // Sorte
            }
            
            if (success) {
                logger.logInfo("LosManager: Automatische Herkunftseintragung für Charge " + chargeId + " erfolgreich abgeschlossen");
            } else {
                logger.logWarning("LosManager: Automatische Herkunftseintragung für Charge " + chargeId + " teilweise oder vollständig fehlgeschlagen");
            }
            
            return success;
        } else {
            logger.logWarning("LosManager: Methode '" + method + "' wird noch nicht unterstützt");
            return false;
        }
    }

    /**
     * Erstellt einen neuen Herkunftseintrag für den angegebenen Kunden.
     * 
     * @param conn Datenbankverbindung
     * @param kndId Kundennummer
     * @param herkunftsart Herkunftsart (z.B. "Eigenbetrieb", "Lohnanlieferung")
     * @param mengeKg Menge_kg (wird auf Tabelle_Herkunft gespeichert) oder null
     * @param sorte Sorte (kann null sein)
     * @return Herkunft_ID oder null bei Fehler
     */
    private static Integer getOrCreateHerkunftIdInTransaction(Connection conn, int kndId, String herkunftsart, Double mengeKg, String sorte) {
        // Every exception is logged and turned into null. The caller then reports false instead of
        // failing the surrounding transaction.
        try {
            // Lade Produktionsmethode aus Config-Einstellungen
            String defaultProduktionsmethodeValue = TraceabilityConfig.getTraceabilityValue(
                "traceability.auto.menge.default.produktionsmethode", null);
            
            logger.logDebug("LosManager: Lade Produktionsmethode aus Config: '" + defaultProduktionsmethodeValue + "'");
            
            // Versuche Wert auf vorhandene Option zu mappen
            String defaultProduktionsmethode = findMatchingProduktionsmethode(defaultProduktionsmethodeValue);
            
            logger.logDebug("LosManager: Verwende Produktionsmethode: '" + defaultProduktionsmethode + "'");
            
            // Erstelle neuen Herkunftseintrag mit dynamischen Spalten
            long herkunftId = herkunftRepo.insertWithDynamicColumns(conn, kndId, herkunftsart, 
                                                                     defaultProduktionsmethode, sorte, mengeKg);
            
            // A non-positive returned ID counts as failure, and no audit entry or link is written.
            if (herkunftId > 0) {
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("Knd_ID", String.valueOf(kndId));
                fields.put("Herkunftsart", herkunftsart);
                fields.put("Produktionsmethode", AuditLogUtil.auditValue(defaultProduktionsmethode));
                fields.put("Sorte", AuditLogUtil.auditValue(sorte));
                fields.put("Menge_Kg", AuditLogUtil.auditValue(mengeKg));
                AuditLogUtil.logInsertWithFields("Tabelle_Herkunft",
                        String.valueOf(herkunftId), fields);
                logger.logDebug("LosManager: Neuer Herkunftseintrag erstellt (Kunde " + kndId +
                               ", Herkunftsart: " + herkunftsart +
                               ", Herkunft_ID: " + herkunftId +
                               (mengeKg != null ? ", Menge: " + mengeKg + " kg" : "") + ")");
                // The generated long ID is narrowed to int for the Einsatz link.
                return (int) herkunftId;
            } else {
                logger.logWarning("LosManager: Herkunftseintrag erstellt, aber keine Herkunft_ID zurückgegeben");
                return null;
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen des Herkunftseintrags", e);
            return null;
        }
    }
    
    /**
     * Erstellt einen Herkunftseintrag und verknüpft ihn über Tabelle_Einsatz mit der Charge.
     * 
     * @param conn Datenbankverbindung
     * @param chargeId Los-ID
     * @param kndId Kundennummer
     * @param herkunftsart Herkunftsart (z.B. "Eigenbetrieb", "Lohnanlieferung")
     * @param mengeKg Menge_kg (wird auf Tabelle_Herkunft gespeichert) oder null
     * @param sorte Sorte (kann null sein)
     * @return true bei Erfolg
     */
    private static boolean createHerkunftEintragInTransaction(Connection conn, String chargeId, int kndId, String herkunftsart, Double mengeKg, String sorte) {
        // All exceptions are logged and reported as false rather than thrown.
        try {
            // Erstelle Herkunftseintrag
            Integer herkunftId = getOrCreateHerkunftIdInTransaction(conn, kndId, herkunftsart, mengeKg, sorte);
            
            if (herkunftId == null) {
                return false;
            }
            
            // Prüfe ob bereits ein Einsatz-Eintrag existiert
            if (einsatzRepo.existiertEinsatz(conn, requireProdId(conn, chargeId), herkunftId)) {
                logger.logDebug("LosManager: Einsatz-Verknüpfung für Charge " + chargeId + " und Herkunft " + herkunftId + " existiert bereits");
                return true; // Bereits vorhanden
            }
            
            // Füge Einsatz-Verknüpfung ein
            EinsatzDTO einsatzDTO = new EinsatzDTO(null, requireProdId(conn, chargeId), herkunftId);
            einsatzRepo.insert(conn, einsatzDTO);
            
            logger.logDebug("LosManager: Einsatz-Verknüpfung für Charge " + chargeId + " und Herkunft " + herkunftId + " erstellt (Herkunftsart: " + herkunftsart + (mengeKg != null ? ", Menge: " + mengeKg + " kg (in Tabelle_Herkunft)" : "") + ")");
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen des Herkunftseintrags (Herkunftsart: " + herkunftsart + ")", e);
            return false;
        }
    }
    
    /**
     * Findet eine passende Produktionsmethode basierend auf dem Wert aus der Config.
     * Versucht zunächst exakte Übereinstimmung, dann Case-Insensitive-Matching, dann Teilstring-Matching.
     * WICHTIG: Gibt NULL zurück, wenn keine passende Option gefunden wird (keine Fallbacks).
     * 
     * @param configValue Wert aus der Config (oder null)
     * @return Passende Produktionsmethode oder NULL (keine Fallback-Werte)
     */
    private static String findMatchingProduktionsmethode(String configValue) {
        // Wenn kein Wert konfiguriert ist, gib NULL zurück
        if (configValue == null || configValue.trim().isEmpty() || "Keine".equalsIgnoreCase(configValue.trim()) || "Standard".equalsIgnoreCase(configValue.trim())) {
            logger.logDebug("Keine Produktionsmethode konfiguriert (Wert: '" + configValue + "') – keine wird übernommen");
            return null;
        }
        
        String trimmedValue = configValue.trim();
        
        // Hole verfügbare Optionen
        List<String> availableOptions = TraceabilityConfig.getProduktionsmethodeOptions();
        
        if (availableOptions.isEmpty()) {
            logger.logWarning("Keine Produktionsmethoden-Optionen verfügbar");
            return null;
        }
        
        // 1. Exakte Übereinstimmung
        if (availableOptions.contains(trimmedValue)) {
            logger.logDebug("Produktionsmethode exakt gefunden: '" + trimmedValue + "'");
            return trimmedValue;
        }
        
        // 2. Case-Insensitive-Matching
        for (String option : availableOptions) {
            if (option.equalsIgnoreCase(trimmedValue)) {
                logger.logInfo("Produktionsmethode case-insensitive gefunden: '" + option + "' (Config: '" + trimmedValue + "')");
                return option;
            }
        }
        
        // 3. Teilweise Übereinstimmung (Teilstring-Matching)
        String trimmedValueLower = trimmedValue.toLowerCase();
        for (String option : availableOptions) {
            String optionLower = option.toLowerCase();
            
            // Teilstring-Matching: Option enthält Config-Wert oder umgekehrt
            if (optionLower.contains(trimmedValueLower) || trimmedValueLower.contains(optionLower)) {
                logger.logInfo("Produktionsmethode durch Teilstring-Matching gefunden: '" + option + "' (Config: '" + trimmedValue + "')");
                return option;
            }
        }
        
        // 4. Keine passende Option gefunden – NULL zurückgeben
        logger.logWarning("Produktionsmethode '" + trimmedValue + "' nicht in verfügbaren Optionen gefunden – keine wird übernommen");
        return null;
    }

    /**
     * Liefert den aktuell in der Config hinterlegten Wert der Standard-Produktionsmethode,
     * normalisiert auf eine der verfügbaren Optionen (oder null).
     */
    public static String resolveStandardProduktionsmethodeAusKonfiguration() {
        String v = TraceabilityConfig.getTraceabilityValue(
                "traceability.auto.menge.default.produktionsmethode",
                null
        );
        return findMatchingProduktionsmethode(v);
    }

    /** Nur Liter → kg über {@code TraceabilityConfig.rohstoffKgAusSaftLitern} (nicht aus Herkunftsart). */
    private static Double berechneAutoMengeKgAusAuftragUndYield(int auftragId) {
        try {
            // A null connection makes every query below run in its own transaction.
            return berechneAutoMengeKgAusAuftragUndYield(null, auftragId);
        } catch (SQLException e) {
            logger.logError("Fehler bei Auto-Menge_kg für Auftrag " + auftragId, e);
            return null;
        }
    }

    private static Double berechneAutoMengeKgAusAuftragUndYield(Connection conn, int auftragId) throws SQLException {
        Double gesamtMengeTemp = loadGesamtMengeFromAuftrag(conn, auftragId);
        // A missing liter total is treated as 0 L, which then leads to a null result above.
        double gesamtMenge = (gesamtMengeTemp == null) ? 0.0 : gesamtMengeTemp;
        double kg = TraceabilityConfig.rohstoffKgAusSaftLitern(gesamtMenge);
        // The kg value is rounded to a whole number. Zero or a negative result becomes null, which
        // callers read as "no amount". Example: 2.6 kg becomes 3.0, 0.0 becomes null.
        return kg > 0.0 ? Double.valueOf(Math.round(kg)) : null;
    }

    /**
     * Ergänzt nachträglich {@code Menge_kg} an bereits vorhandenen Herkunftszeilen derselben Charge,
     * die noch keine positive Menge haben.
     *
     * @param referenzKgGesamt Gesamtbezugsbasis für die Verteilung; nur die Zeilen ohne positive Menge_kg
     *                         erhalten je {@code round(referenzKgGesamt / Anzahl)} kg (Summe der ergänzten Zeilen ≈ Referenz).
     * @return {@code true}, falls mindestens eine Zeile aktualisiert wurde
     */
    private static boolean aktualisiereHerkunftMengenOhneKgMitReferenzmasse(Connection conn, String chargeId, double referenzKgGesamt)
            throws SQLException {
        // Only Herkunft rows of this production without a positive Menge_kg are touched. Rows that
        // already carry an amount keep it.
        List<Long> ids = herkunftRepo.findeHerkunftIdsOhnePositiveMengeFuerCharge(conn, requireProdId(conn, chargeId));
        // Nothing to distribute; false tells the caller that no row changed.
        if (ids.isEmpty()) {
            return false;
        }
        // Each row without a positive amount gets the same rounded share, so the rounded shares
        // may not add up to the reference. Example: 100 kg over 3 rows gives round(33.33) = 33
        // each, 99 kg in total.
        double proZeile = Math.round(referenzKgGesamt / (double) ids.size());
        for (Long hid : ids) {
            herkunftRepo.updateMengeKg(conn, hid, proZeile);
        }
        logger.logInfo("LosManager: Menge_kg für Charge " + chargeId
                + " ergänzt (" + referenzKgGesamt + " kg gesamt, " + ids.size() + " Herkunft(en), je ca. "
                + proZeile + " kg).");
        return true;
    }

    /**
     * Erstellt automatisch einen Mengeneintrag für eine Charge
     * @param auftragId Auftrags-ID
     * @param chargeId Charge-ID
     * @return true bei Erfolg, false bei Fehler
     */
    public static boolean createAutomaticMengeEntry(int auftragId, String chargeId) {
        try {
            if (chargeId == null || chargeId.trim().isEmpty()) {
                logger.logWarning("LosManager: Keine Charge-ID für automatische Mengenberechnung übergeben");
                return false;
            }
            
            // Komplette Logik in einer Transaktion
            return DBManager.inTransaction(conn -> {
                return createAutomaticMengeEntryInTransaction(conn, auftragId, chargeId);
            });
            
        } catch (Throwable t) {
            logger.logError("Fehler bei automatischer Menge_kg für Charge " + chargeId, t);
            return false;
        }
    }
    
    /**
     * Transactional-Variante von createAutomaticMengeEntry.
     * 
     * WICHTIG: Muss in einer Transaktion aufgerufen werden.
     * 
     * @param conn Datenbankverbindung (muss in Transaktion sein)
     * @param auftragId Auftrags-ID
     * @param chargeId Charge-ID
     * @return true bei Erfolg
     */
    private static boolean createAutomaticMengeEntryInTransaction(Connection conn, int auftragId, String chargeId) throws SQLException {
        // Auto-Menge_kg nur aus Litern (kein Fallback über Herkunftsart)
        Double mengeKgBerechnet = berechneAutoMengeKgAusAuftragUndYield(conn, auftragId);
        // No positive liter amount means no entry at all; false here is not an error.
        if (mengeKgBerechnet == null) {
            logger.logDebug("LosManager: Keine Litermenge für Auto-Menge_kg (Auftrag " + auftragId + ") — überspringe");
            return false;
        }
        double kgGesamt = mengeKgBerechnet;

        // ✅ WICHTIG: In Transaktion prüfen (verhindert doppelte Einträge)
        boolean exists = einsatzRepo.existiertEinsatzByCharge(conn, chargeId);
        
        // When an Einsatz already exists, no new Herkunft row is created. The computed total is
        // only spread over rows still lacking an amount.
        if (exists) {
            boolean updated = aktualisiereHerkunftMengenOhneKgMitReferenzmasse(conn, chargeId, kgGesamt);
            if (!updated) {
                logger.logDebug("LosManager: Charge " + chargeId + " — keine Herkunft ohne Menge_kg zu ergänzen (oder bereits befüllt)");
            }
            return updated;
        }

        // Neue Herkunft für Kunde 0 mit Herkunftsart und Produktionsmethode aus der Config
        String defaultHerkunftsartValue = Config.getTraceabilityValue("traceability.auto.menge.default.herkunftsart", "Eigenbetrieb");
        String defaultProduktionsmethodeValue = TraceabilityConfig.getTraceabilityValue("traceability.auto.menge.default.produktionsmethode", null);
        
        // Mapping: Versuche Wert auf vorhandene Option zu mappen
        logger.logDebug("LosManager: Lade Produktionsmethode aus Config: '" + defaultProduktionsmethodeValue + "'");
        String defaultProduktionsmethode = findMatchingProduktionsmethode(defaultProduktionsmethodeValue);
        logger.logDebug("LosManager: Verwende Produktionsmethode: '" + defaultProduktionsmethode + "'");
        
        // Leere Herkunftsart wird als null gespeichert
        String defaultHerkunftsart = (defaultHerkunftsartValue != null && !defaultHerkunftsartValue.trim().isEmpty())
                ? defaultHerkunftsartValue : null;
        String finalDefaultProduktionsmethode = defaultProduktionsmethode;

        long herkunftId = herkunftRepo.insertWithDynamicColumns(conn, 0, defaultHerkunftsart, finalDefaultProduktionsmethode,
                SORTE_UNBEKANNT, mengeKgBerechnet);
        // Without a positive generated ID no Einsatz is linked and false is returned.
        if (herkunftId > 0) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("Knd_ID", "0");
            fields.put("Herkunftsart", defaultHerkunftsart);
            fields.put("Produktionsmethode", AuditLogUtil.auditValue(finalDefaultProduktionsmethode));
            fields.put("Sorte", SORTE_UNBEKANNT);
            fields.put("Menge_Kg", AuditLogUtil.auditValue(mengeKgBerechnet));
            AuditLogUtil.logInsertWithFields("Tabelle_Herkunft",
                    String.valueOf(herkunftId), fields);
            EinsatzDTO einsatzDTO = new EinsatzDTO(null, requireProdId(conn, chargeId), (int) herkunftId);
            einsatzRepo.insert(conn, einsatzDTO);
            logger.logDebug("LosManager: Auto-Herkunft für Charge " + chargeId + " mit Menge_kg=" + mengeKgBerechnet + " kg angelegt");
            return true;
        }
        
        return false;
    }
    
    /**
     * Lädt die Gesamtmenge aus Auftrag (berechnet aus Gebinde_ID + anzahlGebinde)
     * Versucht zunächst Produktionspositionen, dann Auftragspositionen
     * @param auftragId Auftrags-ID
     * @return Gesamtmenge in Litern oder 0.0/null = keine positive Menge (Fehler, keine Positionen oder alle Volumen ≤ 0)
     */
    private static Double loadGesamtMengeFromAuftrag(int auftragId) {
        // Also accepts a null connection downstream, where each query opens its own transaction.
        try {
            return loadGesamtMengeFromAuftrag(null, auftragId);
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Gesamtmenge für Auftrag " + auftragId, e);
            return null;
        }
    }
    
    /**
     * Transactional-Variante von loadGesamtMengeFromAuftrag.
     * 
     * Lädt zunächst die Gebinde-Volumen über den ProductConfigurationManager und berechnet
     * dann die Mengen aus den Positionen.
     * 
     * @param conn Datenbankverbindung (kann null sein, dann wird eine eigene Transaktion verwendet)
     * @param auftragId Auftrags-ID
     * @return Gesamtmenge in Litern oder 0.0
     */
    private static Double loadGesamtMengeFromAuftrag(java.sql.Connection conn, int auftragId) throws SQLException {
        // Gebinde-Volumen-Map laden
        Map<Integer, Double> gebindeIdToVolumen = ladeGebindeIdZuVolumenMap();

        // Erste Idee: Produktionspositionen nutzen
        Double prodMenge = berechneGesamtLiterAusProduktionspositionen(conn, auftragId, gebindeIdToVolumen);
        // Production positions win. Order positions are only summed when production positions
        // yield no positive total.
        if (prodMenge != null && prodMenge > 0) {
            logger.logDebug("LosManager: Gesamtmenge aus Produktionspositionen: " + prodMenge + " L");
            return prodMenge;
        }

        // Zweite Idee: Auftragspositionen nutzen
        Double auftragMenge = berechneGesamtLiterAusAuftragspositionen(conn, auftragId, gebindeIdToVolumen);
        if (auftragMenge != null && auftragMenge > 0) {
            logger.logDebug("LosManager: Gesamtmenge aus Auftragspositionen: " + auftragMenge + " L");
            return auftragMenge;
        }

        logger.logWarning("LosManager: Keine Mengen für Auftrag " + auftragId + " gefunden");
        // Returns 0.0 rather than null when neither source has an amount.
        // berechneAutoMengeKgAusAuftragUndYield turns this into a null kg value.
        return 0.0;
    }

    /**
     * Lädt alle Gebinde und erstellt eine Map von Gebinde_ID zu Volumen (Menge in Litern).
     * 
     * @return Map mit Gebinde_ID als Key und Volumen (Menge in Litern) als Value
     */
    private static Map<Integer, Double> ladeGebindeIdZuVolumenMap() {
        Map<Integer, Double> gebindeIdToVolumen = new HashMap<>();
        // Gebinde über ProductConfigurationManager laden
        List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
        
        for (Map<String, Object> gebindeItem : alleGebinde) {
            Integer id = (Integer) gebindeItem.get("id");
            Object mengeObj = gebindeItem.get("menge");
            
            if (id != null && mengeObj != null) {
                try {
                    // Volumes may arrive as Double or in another form. Anything else is parsed
                    // from its string value, and unparsable or non-positive volumes are left out
                    // of the map.
                    Double volumen = (mengeObj instanceof Double)
                            ? (Double) mengeObj
                            : Double.parseDouble(mengeObj.toString());
                    
                    if (volumen != null && volumen > 0) {
                        gebindeIdToVolumen.put(id, volumen);
                    }
                } catch (Exception e) {
                    logger.logWarning("LosManager: Konnte Volumen für Gebinde_ID " + id + " nicht parsen: " + mengeObj);
                }
            }
        }
        
        return gebindeIdToVolumen;
    }
    
    /**
     * Berechnet die Gesamtmenge aus Produktionspositionen (Liter-Summe über Gebinde_ID + anzahlGebinde).
     * 
     * @param conn Datenbankverbindung (kann null sein, dann eigene Transaktion)
     * @param auftragId Auftrags-ID
     * @param gebindeIdToVolumen Map von Gebinde_ID zu Volumen
     * @return Gesamtmenge in Litern oder null, wenn keine positive Menge vorhanden ist
     */
    private static Double berechneGesamtLiterAusProduktionspositionen(java.sql.Connection conn, 
            int auftragId, Map<Integer, Double> gebindeIdToVolumen) throws SQLException {
        // With a connection the query joins the caller's transaction. With null it runs in its own
        // transaction.
        if (conn != null) {
            return summiereGebindeLiter(produktionspositionRepo.findeGebindeUndMengeByAuftrag(conn, auftragId), gebindeIdToVolumen);
        }
        DBManager.TransactionFunction<Double> work = c -> summiereGebindeLiter(produktionspositionRepo.findeGebindeUndMengeByAuftrag(c, auftragId), gebindeIdToVolumen);
        return DBManager.inTransaction(work);
    }
    
    /**
     * Berechnet die Gesamtmenge aus Auftragspositionen (Liter-Summe über Gebinde_ID + anzahlGebinde).
     * 
     * @param conn Datenbankverbindung (kann null sein, dann eigene Transaktion)
     * @param auftragId Auftrags-ID
     * @param gebindeIdToVolumen Map von Gebinde_ID zu Volumen
     * @return Gesamtmenge in Litern oder null, wenn keine positive Menge vorhanden ist
     */
    private static Double berechneGesamtLiterAusAuftragspositionen(java.sql.Connection conn,
            int auftragId, Map<Integer, Double> gebindeIdToVolumen) throws SQLException {
        if (conn != null) {
            return summiereGebindeLiter(auftragspositionRepo.findeGebindeUndMengeByAuftrag(conn, auftragId), gebindeIdToVolumen);
        }
        DBManager.TransactionFunction<Double> work = c -> summiereGebindeLiter(auftragspositionRepo.findeGebindeUndMengeByAuftrag(c, auftragId), gebindeIdToVolumen);
        return DBManager.inTransaction(work);
    }
    
    /**
     * Summiert die Liter-Mengen aus Gebinde-Positionen.
     * @param positionen Liste von Maps mit "Gebinde_ID" und "anzahlGebinde"
     * @param gebindeIdToVolumen Map von Gebinde_ID zu Volumen
     * @return Gesamtmenge in Litern oder null, wenn keine positive Menge vorhanden ist
     */
    private static Double summiereGebindeLiter(List<Map<String, Object>> positionen, Map<Integer, Double> gebindeIdToVolumen) {
        double gesamtMenge = 0.0;
        
        for (Map<String, Object> pos : positionen) {
            Integer gebindeId = (Integer) pos.get("Gebinde_ID");
            Integer anzahl = (Integer) pos.get("anzahlGebinde");
            
            if (gebindeId != null && anzahl != null) {
                Double volumen = gebindeIdToVolumen.get(gebindeId);
                if (volumen != null && volumen > 0) {
                    // Liters per position are the number of containers times the container volume.
                    // Example: 4 containers of 5.0 L give 20.0 L. Positions whose Gebinde_ID has
                    // no positive volume in the map add nothing and only log a warning.
                    double menge = anzahl * volumen;
                    gesamtMenge += menge;
                } else {
                    logger.logWarning("LosManager: Kein Volumen für Gebinde_ID " + gebindeId + " gefunden");
                }
            }
        }
        
        // null instead of 0.0 when no position contributed a positive amount, so callers can tell
        // "nothing found" by null.
        return gesamtMenge > 0 ? gesamtMenge : null;
    }

    /**
     * Prüft ob bereits ein Einsatz-Eintrag für eine Charge existiert
     * @param chargeId Die zu prüfende Charge-ID
     * @return true wenn bereits ein Einsatz-Eintrag existiert, false sonst
     */
    public static boolean hasEinsatzForCharge(String chargeId) {
        try {
            // ✅ Transaktional für konsistente Prüfung
            return DBManager.inTransaction(conn -> {
                return einsatzRepo.existiertEinsatzByCharge(conn, chargeId);
            });
        } catch (Exception e) {
            logger.logWarning("Fehler beim Prüfen der Einsatz-Existenz für Charge " + chargeId + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Prüft ob bereits ein Einsatz-Eintrag für eine Charge und Herkunft existiert
     * @param chargeId Die Charge-ID
     * @param herkunftId Die Herkunft-ID
     * @return true wenn bereits ein Einsatz-Eintrag existiert, false sonst
     */
    public static boolean hasEinsatzForChargeAndHerkunft(String chargeId, int herkunftId) {
        try {
            // ✅ Transaktional für konsistente Prüfung
            return DBManager.inTransaction(conn -> {
                // requireProdId throws for an unknown charge, which ends up here as false.
                return einsatzRepo.existiertEinsatz(conn, requireProdId(conn, chargeId), herkunftId);
            });
        } catch (Exception e) {
            logger.logWarning("Fehler beim Prüfen der Einsatz-Existenz für Charge " + chargeId + " und Herkunft " + herkunftId + ": " + e.getMessage());
            return false;
        }
    }

    // ==================== LOSNUMMER-METHODEN ====================

    /**
     * Generiert eine Losnummer nach dem konfigurierten Losnummer-Format.
     * Nur wenn Rückverfolgbarkeit global aktiviert ist.
     * @param chargeId Charge-ID (nur für die Protokollierung)
     * @param losNumber Laufende Nummer (optional, wird automatisch generiert wenn null)
     * @return Generierte Losnummer oder null bei Fehler/Deaktiviert
     */
    public static String generateLosnummer(String chargeId, Integer losNumber) {
        // Prüfe ob Rückverfolgbarkeit aktiviert ist
        if (!Config.isTraceabilityEnabled()) {
            logger.logInfo("Rückverfolgbarkeit ist deaktiviert - keine Losnummer wird generiert");
            return null;
        }

        // Prüfe ob Losnummern aktiviert sind
        if (!isLosnummerEnabled()) {
            return null;
        }

        try {
            // Lade Konfiguration
            String losPrefix = getLosPrefix();
            String format = TraceabilityConfig.getTraceabilityValue("charge.los.format", null);
            if (format == null || format.trim().isEmpty()) {
                format = "{PREFIX}-{YEAR}-{DAY}-{SEQUENCE}";
            }
            int padding = TraceabilityConfig.getLosSequencePadding();
            
            LocalDate today = LocalDate.now();
            int year = today.getYear();
            int dayOfYear = today.getDayOfYear();
            
            // Generiere Losnummer basierend auf Format
            String losnummer;
            // An explicit number skips the database lookup but still has to pass the daily limit
            // check.
            if (losNumber == null) {
                // Automatische Generierung
                losNumber = getNextAvailableLosNumber(year, dayOfYear, losPrefix, format, padding);
            }
            
            ensureSequenceWithinDailyLimit(losNumber, padding, "Losnummer");
            // Ersetze Platzhalter im Format
            losnummer = formatLosnummer(format, losPrefix, year, dayOfYear, losNumber, padding);
            
            logger.logDebug("Losnummer " + losnummer + " generiert" + (chargeId != null ? " für Charge " + chargeId : " (ohne Charge-ID)"));
            return losnummer;
            
        } catch (Exception e) {
            logger.logError("Fehler beim Generieren der Losnummer" + (chargeId != null ? " für Charge " + chargeId : ""), e);
            return null;
        }
    }
    
    /**
     * Formatiert eine Losnummer basierend auf Format-String und Platzhaltern.
     * @param format Format-String mit Platzhaltern
     * @param prefix Präfix
     * @param year Jahr
     * @param dayOfYear Tag des Jahres
     * @param sequence Sequenznummer
     * @param padding Anzahl der Padding-Stellen
     * @return Formatierte Losnummer
     */
    private static String formatLosnummer(String format, String prefix, int year, int dayOfYear, int sequence, int padding) {
        String result = format;
        
        // Ersetze Standard-Platzhalter
        result = result.replace("{PREFIX}", prefix);
        result = result.replace("{YEAR}", String.format("%04d", year));
        result = result.replace("{DAY}", String.format("%03d", dayOfYear));
        // The sequence is zero-padded to the configured width. Example: padding 4 and sequence 7
        // give "0007".
        result = result.replace("{SEQUENCE}", String.format("%0" + padding + "d", sequence));
        
        // Ersetze Legacy-Platzhalter (für Rückwärtskompatibilität)
        if (result.contains("yyyy") || result.contains("DDD") || result.contains("#")) {
            result = result.replace("yyyy", String.format("%04d", year));
            result = result.replace("DDD", String.format("%03d", dayOfYear));
            result = result.replaceAll("#+", String.format("%0" + padding + "d", sequence));
            
            // Fügen Sie Präfix hinzu, falls nicht im Format vorhanden
            if (prefix != null && !prefix.trim().isEmpty() && !format.contains("{PREFIX}")) {
                if (!result.startsWith(prefix)) {
                    result = prefix + "-" + result;
                }
            }
        }
        
        return result;
    }

    /**
     * Charge IDs always follow the current LosNummerFormat. Transactional callers treat an
     * IllegalStateException from here as a failed generation.
     */
    private static String buildLosIdOrThrow(LocalDate produktionsdatum, int sequence) {
        return LosAnzeige.format(LosNummerFormat.aktuell(), produktionsdatum, sequence);
    }

    private static String buildChargeIdOrThrow(int year, int dayOfYear, int sequence) {
        return buildLosIdOrThrow(LocalDate.ofYearDay(year, dayOfYear), sequence);
    }

    /**
     * The upper limit is checked before the lower one. The first failure throws
     * IllegalStateException, the second IllegalArgumentException.
     */
    private static void ensureSequenceWithinDailyLimit(int sequence, int padding, String art) {
        int max = TraceabilityConfig.maxSequenceForPadding(padding);
        if (sequence > max) {
            throw new IllegalStateException(
                    "Tageslimit für " + art + " erreicht (max. " + max + " bei " + padding + " Stellen). "
                            + "Bitte Stellenanzahl in den Rückverfolgbarkeits-Einstellungen erhöhen.");
        }
        if (sequence < 1) {
            throw new IllegalArgumentException("Sequenz für " + art + " muss positiv sein.");
        }
    }

    /**
     * Formatiert eine Charge-ID basierend auf Format-String und Platzhaltern.
     * @param format Format-String mit Platzhaltern
     * @param year Jahr
     * @param dayOfYear Tag des Jahres
     * @param sequence Sequenznummer
     * @param padding Anzahl der Padding-Stellen
     * @return Formatierte Charge-ID
     */
    private static String formatChargeId(String format, int year, int dayOfYear, int sequence, int padding) {
        String result = format;
        
        // Ersetze Standard-Platzhalter
        result = result.replace("{YEAR}", String.format("%04d", year));
        result = result.replace("{DAY}", String.format("%03d", dayOfYear));
        result = result.replace("{SEQUENCE}", String.format("%0" + padding + "d", sequence));
        
        // Ersetze Legacy-Platzhalter (für Rückwärtskompatibilität)
        if (result.contains("yyyy") || result.contains("DDD") || result.contains("#")) {
            result = result.replace("yyyy", String.format("%04d", year));
            result = result.replace("DDD", String.format("%03d", dayOfYear));
            result = result.replaceAll("#+", String.format("%0" + padding + "d", sequence));
        }
        
        return result;
    }

    /**
     * Generiert eine Losnummer für Haupt-Datenbanken.
     * Verwendet dieselbe Logik wie generateLosnummer().
     * @param prodId Produktions-ID
     * @param losNumber Laufende Nummer (optional, wird automatisch generiert wenn null)
     * @return Generierte Losnummer oder null
     */
    public static String generateLosnummerForProduktion(int prodId, Integer losNumber) {
        return generateLosnummer(null, losNumber);
    }

    /**
     * Generiert Losnummer für neue Haupt-Datenbanken.
     * @param prodId Produktions-ID
     * @return Generierte Losnummer oder null
     */
    public static String generateLosnummerForNewProduktion(int prodId) {
        try {
            // Prüfe ob Rückverfolgbarkeit aktiviert ist
            if (!Config.isTraceabilityEnabled()) {
                return null;
            }

            // Prüfe ob Losnummern aktiviert sind
            if (!isLosnummerEnabled()) {
                return null;
            }

            // Prüfe ob bereits eine Losnummer für diese Produktion existiert
            String existingLosnummer = getLosnummerForProduktion(prodId);
            // An existing Losnummer is returned as is, so repeated calls do not create further
            // numbers.
            if (existingLosnummer != null && !existingLosnummer.trim().isEmpty()) {
                logger.logDebug("Produktion " + prodId + " hat bereits Losnummer: " + existingLosnummer);
                return existingLosnummer;
            }

            // Hole Charge-ID für bessere Nachverfolgbarkeit
            String chargeId = getChargeIdForProd(prodId);

            // Generiere Losnummer
            String losnummer = generateLosnummer(chargeId, null);

            // null is returned both when generation yields nothing and when saving fails.
            if (losnummer != null) {
                // Speichere Losnummer
                boolean saved = saveLosnummerForProduktion(prodId, losnummer);
                if (saved) {
                    return losnummer;
                }
            }

            return null;

        } catch (Exception e) {
            logger.logError("Fehler beim Generieren der Losnummer für Produktion " + prodId, e);
            return null;
        }
    }

    /** Separate Losnummern sind derzeit deaktiviert. */
    private static boolean isLosnummerEnabled() {
        // Returns false unconditionally, so every Losnummer step guarded by this check returns
        // early or is skipped.
        return false;
    }

    /**
     * Lädt den Losnummer-Präfix aus der Konfiguration
     * @return Losnummer-Präfix (Standard: "LOS")
     */
    private static String getLosPrefix() {
        try {
            // Verwende TraceabilityConfig als zentrale Konfiguration
            String prefix = TraceabilityConfig.getTraceabilityValue(CONFIG_LOS_PREFIX, null);
            // Only a missing key falls back to "LOS". An empty configured prefix is returned
            // unchanged.
            return prefix != null ? prefix : DEFAULT_LOS_PREFIX;
        } catch (Exception e) {
            logger.logWarning("Fehler beim Lesen des Losnummer-Präfix, verwende Standardwert");
            return DEFAULT_LOS_PREFIX;
        }
    }

    /**
     * Ruft die Losnummer für eine Produktion ab
     * @param prodId Produktions-ID
     * @return Losnummer oder null
     */
    public static String getLosnummerForProduktion(int prodId) {
        try {
            return losService.findLosIdByProduktion(prodId);

        } catch (SQLException e) {
            logger.logError("Fehler beim Abrufen der Losnummer für Produktion " + prodId, e);
            return null;
        }
    }

    /**
     * Speichert eine Losnummer für eine Haupt-Datenbank
     * @param prodId Produktions-ID
     * @param losnummer Die zu speichernde Losnummer
     * @return true bei Erfolg
     */
    public static boolean saveLosnummerForProduktion(int prodId, String losnummer) {
        try {
            String chargeId = chargeService.findLosIdByProduktion(prodId);
            // A null or blank losnummer makes this store the Los ID already found for the
            // production instead.
            boolean success = losService.speichereLosFuerProduktion(prodId, losnummer != null && !losnummer.isBlank() ? losnummer : chargeId);
            if (success) {
                logger.logDebug("Losnummer " + losnummer + " für Produktion " + prodId + " in Tabelle_Los gespeichert");
            }
            return success;

        } catch (Exception e) {
            logger.logError("Fehler beim Speichern der Losnummer " + losnummer + " für Produktion " + prodId, e);
            return false;
        }
    }

    /**
     * Validiert eine Charge-ID
     * @param chargeId Die zu prüfende Charge-ID
     * @return true wenn gültig
     */
    public static boolean isValidChargeId(String chargeId) {
        // The rule for a valid charge ID lives entirely in LosAnzeige.istGueltig; it decides
        // whether a stored ID is reused or replaced.
        return LosAnzeige.istGueltig(chargeId);
    }

    /**
     * Validiert eine Losnummer
     * @param losnummer Die zu prüfende Losnummer
     * @return true bei gültigem Format
     */
    public static boolean isValidLosnummer(String losnummer) {
        // Accepts uppercase letters, then four, three and four digits separated by "-". Example:
        // "LOS-0001-002-0007" matches. A sequence padded to any width other than four does not.
        if (losnummer == null || losnummer.trim().isEmpty()) {
            return false;
        }
        // Prüfe gegen das erwartete Muster
        return losnummer.matches(LOSNUMMER_PATTERN);
    }

    /**
     * Löscht Cache-Einträge für einen Auftrag (nützlich nach Fehlern)
     * @param auftragId ID des Auftrags
     */
    public static void clearCacheForAuftrag(int auftragId) {
        auftragChargeCache.remove(auftragId);
        // dailyChargeCounters wird hier nicht bereinigt
        logger.logInfo("Cache für Auftrag " + auftragId + " gelöscht");
    }

    /**
     * Löscht alle Caches (für Debugging/Tests)
     */
    public static void clearAllCaches() {
        // Unlike clearCacheForAuftrag, this also resets dailyChargeCounters.
        auftragChargeCache.clear();
        dailyChargeCounters.clear();
        logger.logInfo("Alle Charge-Manager Caches gelöscht");
    }

    /**
     * Stellt sicher, dass die rechtliche Konformität für eine neue Charge sichergestellt ist
     * @param chargeId Die Charge-ID
     * @param auftragId Die Auftrags-ID
     */
    private static void ensureLegalCompliance(String chargeId, int auftragId) {
        // Runs after the ID is already saved. A failed or non-compliant check only produces log
        // lines and never undoes the generated charge.
        try {
            // Erstelle Audit-Eintrag für Charge-Generierung
            LegalComplianceManager.addAuditEntry(
                "CHARGE_GENERATED",
                chargeId,
                "SYSTEM",
                "Charge-ID automatisch generiert für Auftrag " + auftragId,
                "EU-Verordnung (EG) 178/2002 Art. 18 - Rückverfolgbarkeit"
            );

            // Prüfe rechtliche Konformität
            LegalComplianceManager.ComplianceReport report =
                LegalComplianceManager.checkLegalCompliance(chargeId);

            // A violation only adds warnings to the log and does not affect the result of
            // generateChargeId.
            if (!report.isCompliant()) {
                logger.logWarning("Rechtliche Konformität für Charge " + chargeId + " nicht erfüllt");
                for (LegalComplianceManager.ComplianceReport.Violation violation : report.getViolations()) {
                    logger.logWarning("  - " + violation.getType() + ": " + violation.getDescription());
                }
            } else {
                logger.logInfo("Rechtliche Konformität für Charge " + chargeId + " bestätigt");
            }

        } catch (Exception e) {
            logger.logError("Fehler bei der rechtlichen Konformitätsprüfung für Charge " + chargeId, e);
        }
    }

    /**
     * No-Op: Die Spalte {@code Charge_ID} auf {@code Tabelle_Produktion} wird nicht mehr angelegt,
     * die Kennzeichnung liegt auf {@code Tabelle_Los}.
     */
    public static boolean ensureChargeColumnsExist() {
        logger.logDebug("Charge_ID auf Tabelle_Produktion wird nicht mehr angelegt (Kennzeichnung liegt auf Tabelle_Los).");
        return true;
    }

    /** Produktions-PK zu einer Los-Kennung aus {@code Tabelle_Los}. */
    private static long requireProdId(Connection conn, String losId) throws SQLException {
        // Blank or unknown Los IDs throw SQLException, and the lookup uses the trimmed ID. Callers
        // inside a transaction rely on this to stop before writing an Einsatz without a
        // production.
        if (losId == null || losId.isBlank()) {
            throw new SQLException("Los-Kennung fehlt");
        }
        LosDTO los = chargeRepo.findById(conn, losId.trim());
        if (los == null) {
            throw new SQLException("Kein Warenlos: " + losId);
        }
        return los.getProdId();
    }
}
