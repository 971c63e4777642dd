/*
 * Validates and stores mappings from a processing category, an optional raw-material category and
 * an optional container account to a rapport account. Insert and update first trim the rapport
 * account and reduce a blank container account to null. They then run every check and the write on
 * the one connection handed to the DBManager callback. Each referenced category or account is
 * checked through KategorieRepo, and duplicates are caught by existsKonflikt. A failed check
 * throws IllegalArgumentException from inside the callback, so the repository write after it is
 * never reached.
 */
package service;

import core.DBManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import repo.KategorieRepo;
import repo.RapportMappingRepo;

import util.LogManager;

/**
 * Pflege der Rapport-Mappings: Verarbeitungs-Kategorie + optionale Rohstoff-Kategorie + optionales
 * Gebinde-Konto → Rapport-Konto.
 */
public class RapportMappingService {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Each service instance creates its own repository objects, and calls share no other state
     * through them.
     */
    private final RapportMappingRepo rapportMappingRepo = new RapportMappingRepo();
    private final KategorieRepo kategorieRepo = new KategorieRepo();

    /** @return Zeilen für die Anzeige. */
    public List<Map<String, Object>> findAllForDisplay() throws SQLException {
        // Reads go through the same transaction helper as the writes, so the repository always
        // receives a live connection.
        return DBManager.inTransaction(conn -> rapportMappingRepo.findAllForDisplay(conn));
    }

    /**
     * A null artKatIdOrNull means the mapping is not limited to one raw-material category. A null
     * or blank container account means it applies to all containers, as the error text below
     * states.
     */
    public void insert(int verarbeitungKatId, Integer artKatIdOrNull, String gebindeKontoOrNull, String rapportKonto)
            throws SQLException {
        // This check runs before any connection is opened, so a missing rapport account fails
        // without touching the database.
        if (rapportKonto == null || rapportKonto.trim().isEmpty()) {
            throw new IllegalArgumentException("Rapport-Konto ist erforderlich.");
        }
        String rapport = rapportKonto.trim();
        // For example, " 2100 " becomes "2100", while "" or "   " becomes null.
        String gebinde = normalizeGebindeKonto(gebindeKontoOrNull);

        // The checks and the insert share conn, so each check reads the same data the insert is
        // written against.
        DBManager.inTransactionVoid(conn -> {
            if (!kategorieRepo.istAktiveVerarbeitungKategorie(conn, verarbeitungKatId)) {
                throw new IllegalArgumentException(
                        "Verarbeitungs-Kategorie (Ist-Matcher) ist ungültig oder nicht aktiv (nur 3xxx).");
            }
            // The raw-material check runs only when a category was given, because null means no
            // restriction.
            if (artKatIdOrNull != null && !kategorieRepo.istAktiveFruchtKategorie(conn, artKatIdOrNull)) {
                throw new IllegalArgumentException("Rohstoff-Kategorie ist ungültig oder nicht aktiv (nur 1xxx).");
            }
            if (!kategorieRepo.istAktivesRapportKonto(conn, rapport)) {
                throw new IllegalArgumentException(
                        "Rapport-Konto muss ein aktives Verarbeitungs-Konto (3xxx) sein.");
            }
            if (gebinde != null && !kategorieRepo.istAktivesGebindeKonto(conn, gebinde)) {
                throw new IllegalArgumentException(
                        "Gebinde-Konto muss ein aktives Gebinde-Konto (2xxx) sein oder leer (alle Gebinde).");
            }
            // The last argument is null because a new row has no id yet, so no existing row is
            // excluded from the conflict search.
            if (rapportMappingRepo.existsKonflikt(conn, verarbeitungKatId, artKatIdOrNull, gebinde, rapport, null)) {
                throw new IllegalArgumentException(
                        "Diese Kombination aus Verarbeitung, Rohstoff, Gebinde und Rapport existiert bereits.");
            }
            // This is reached only after every check above passed. An exception from any check
            // leaves nothing inserted.
            rapportMappingRepo.insert(conn, verarbeitungKatId, artKatIdOrNull, gebinde, rapport);
            logger.logInfo("Rapport-Mapping angelegt: Verarbeitung_Kat_ID=" + verarbeitungKatId
                    + ", Art_Kat_ID=" + artKatIdOrNull + ", Gebinde=" + gebinde + ", Rapport=" + rapport);
        });
    }

    /**
     * Runs the same steps as insert, except that it passes mappingId to the conflict check and
     * calls repo.update.
     */
    public void update(int mappingId, int verarbeitungKatId, Integer artKatIdOrNull, String gebindeKontoOrNull,
            String rapportKonto) throws SQLException {
        if (rapportKonto == null || rapportKonto.trim().isEmpty()) {
            throw new IllegalArgumentException("Rapport-Konto ist erforderlich.");
        }
        String rapport = rapportKonto.trim();
        String gebinde = normalizeGebindeKonto(gebindeKontoOrNull);

        DBManager.inTransactionVoid(conn -> {
            if (!kategorieRepo.istAktiveVerarbeitungKategorie(conn, verarbeitungKatId)) {
                throw new IllegalArgumentException(
                        "Verarbeitungs-Kategorie (Ist-Matcher) ist ungültig oder nicht aktiv (nur 3xxx).");
            }
            if (artKatIdOrNull != null && !kategorieRepo.istAktiveFruchtKategorie(conn, artKatIdOrNull)) {
                throw new IllegalArgumentException("Rohstoff-Kategorie ist ungültig oder nicht aktiv (nur 1xxx).");
            }
            if (!kategorieRepo.istAktivesRapportKonto(conn, rapport)) {
                throw new IllegalArgumentException(
                        "Rapport-Konto muss ein aktives Verarbeitungs-Konto (3xxx) sein.");
            }
            if (gebinde != null && !kategorieRepo.istAktivesGebindeKonto(conn, gebinde)) {
                throw new IllegalArgumentException(
                        "Gebinde-Konto muss ein aktives Gebinde-Konto (2xxx) sein oder leer (alle Gebinde).");
            }
            // Passing mappingId excludes the edited row, so saving it with unchanged values does
            // not count as a duplicate of itself.
            if (rapportMappingRepo.existsKonflikt(conn, verarbeitungKatId, artKatIdOrNull, gebinde, rapport, mappingId)) {
                throw new IllegalArgumentException(
                        "Diese Kombination aus Verarbeitung, Rohstoff, Gebinde und Rapport existiert bereits.");
            }
            rapportMappingRepo.update(conn, mappingId, verarbeitungKatId, artKatIdOrNull, gebinde, rapport);
            logger.logInfo("Rapport-Mapping aktualisiert: Mapping_ID=" + mappingId);
        });
    }

    /**
     * No existence or reference check is made here; the repository call is followed only by the
     * log entry.
     */
    public void delete(int mappingId) throws SQLException {
        DBManager.inTransactionVoid(conn -> {
            rapportMappingRepo.delete(conn, mappingId);
            logger.logInfo("Rapport-Mapping gelöscht: Mapping_ID=" + mappingId);
        });
    }

    /**
     * Treats null and whitespace alike. For example, null or "  " becomes null, and " 2150"
     * becomes "2150".
     */
    private static String normalizeGebindeKonto(String gebindeKontoOrNull) {
        if (gebindeKontoOrNull == null || gebindeKontoOrNull.trim().isEmpty()) {
            return null;
        }
        return gebindeKontoOrNull.trim();
    }
}
