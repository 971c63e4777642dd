/*
 * Maintains the rows and match rules of a quantity-report layout. A row is either DATEN, which
 * carries one aggregation key, or SUMME_KEYS, which carries a comma-separated list of keys. DATEN
 * keys must be unique per layout, and together they form the only keys a match may target. Each
 * write normalises its input first, then validates it against the layout's current rows and
 * KategorieRepo inside one DBManager callback, writes through RapportMengenLayoutRepo and logs.
 * Renaming a DATEN key moves its matches along with it. Deleting a row whose key still has matches
 * is refused, and the row's children move up to its parent. The remaining methods supply account
 * lists for selection.
 */
package service;

import core.DBManager;

import dto.KategorieAuswahlEintrag;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import repo.KategorieRepo;
import repo.RapportMengenLayoutRepo;

import util.LogManager;

/**
 * Pflege des Mengenrapport-Layouts: Zeilen (DATEN/SUMME_KEYS) und Matches.
 * Gültige Aggregations-Schlüssel kommen aus den DATEN-Zeilen des Layouts.
 */
public final class RapportMengenLayoutPflegeService {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * repo handles layout rows and matches. kategorieRepo provides the account checks and the
     * selection lists.
     */
    private final RapportMengenLayoutRepo repo = new RapportMengenLayoutRepo();
    private final KategorieRepo kategorieRepo = new KategorieRepo();

    public List<RapportMengenLayoutRepo.LayoutInfo> listLayouts() throws SQLException {
        return DBManager.inTransaction(conn -> repo.listLayouts(conn));
    }

    public List<RapportMengenLayoutRepo.ZeileMitId> listZeilen(int layoutId) throws SQLException {
        return DBManager.inTransaction(conn -> repo.loadZeilenMitIds(conn, layoutId));
    }

    public List<RapportMengenLayoutRepo.MatchMitId> listMatches(int layoutId) throws SQLException {
        return DBManager.inTransaction(conn -> repo.loadMatchesMitIds(conn, layoutId));
    }

    /**
     * Derives the keys from listZeilen, which opens its own transaction. Only DATEN rows count,
     * blank keys are dropped, and duplicates are removed before sorting. For example, keys "B",
     * "A", "A" and " " give ["A", "B"].
     */
    public List<String> listDatenAggregationsSchluessel(int layoutId) throws SQLException {
        return listZeilen(layoutId).stream()
                .filter(z -> "DATEN".equalsIgnoreCase(z.zeilenTyp()))
                .map(RapportMengenLayoutRepo.ZeileMitId::aggregationsSchluessel)
                .filter(s -> s != null && !s.isBlank())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * The type and its required field are checked before any database access. anzeigeNr and
     * anzeigeText are trimmed unconditionally, so they must not be null.
     */
    public int insertZeile(int layoutId, int sortierung, String anzeigeNr, String anzeigeText, String zeilenTyp,
            String aggregationsSchluessel, String summeSchluesselListe) throws SQLException {
        String typ = normalizeZeilenTyp(zeilenTyp);
        validateZeile(typ, aggregationsSchluessel, summeSchluesselListe);
        return DBManager.inTransaction(conn -> {
            // Uniqueness is enforced only for DATEN rows. ausserZeileId is null here because the
            // new row has no id yet.
            if ("DATEN".equals(typ)) {
                ensureUniqueDatenSchluessel(conn, layoutId, aggregationsSchluessel.trim(), null);
            }
            int id = repo.insertZeile(conn, layoutId, sortierung, anzeigeNr.trim(), anzeigeText.trim(),
                    typ, blankToNull(aggregationsSchluessel), blankToNull(summeSchluesselListe));
            logger.logInfo("Mengenrapport-Zeile angelegt: Zeile_ID=" + id + ", Layout_ID=" + layoutId);
            return id;
        });
    }

    /**
     * alterAggregationsSchluesselDaten is the row's previous DATEN key as the caller knew it. It
     * is used only to carry matches over to a renamed key.
     */
    public void updateZeile(int zeileId, int layoutId, int sortierung, String anzeigeNr, String anzeigeText,
            String zeilenTyp, String aggregationsSchluessel, String summeSchluesselListe,
            String alterAggregationsSchluesselDaten) throws SQLException {
        String typ = normalizeZeilenTyp(zeilenTyp);
        validateZeile(typ, aggregationsSchluessel, summeSchluesselListe);
        String neuKey = blankToNull(aggregationsSchluessel);
        DBManager.inTransactionVoid(conn -> {
            if ("DATEN".equals(typ)) {
                // zeileId is excluded so that the row's own current key does not count as a
                // duplicate.
                ensureUniqueDatenSchluessel(conn, layoutId, aggregationsSchluessel.trim(), zeileId);
                String alt = alterAggregationsSchluesselDaten != null ? alterAggregationsSchluesselDaten.trim() : null;
                // Matches are repointed only when both keys are present and differ after trimming.
                // For example, old "APFEL" and new "BIRNE" moves every match of this layout from
                // APFEL to BIRNE before the row itself is updated. Old "APFEL " and new "APFEL"
                // compare equal, so nothing is moved.
                if (alt != null && neuKey != null && !alt.equals(neuKey)) {
                    repo.updateMatchAggregationsSchluessel(conn, layoutId, alt, neuKey);
                }
            }
            repo.updateZeile(conn, zeileId, layoutId, sortierung, anzeigeNr.trim(), anzeigeText.trim(),
                    typ, neuKey, blankToNull(summeSchluesselListe));
            logger.logInfo("Mengenrapport-Zeile aktualisiert: Zeile_ID=" + zeileId);
        });
    }

    /**
     * The caller passes the row's key only for DATEN rows. Null or blank skips the match check, as
     * for SUMME_KEYS rows.
     */
    public void deleteZeile(int zeileId, int layoutId, String aggregationsSchluesselWennDaten) throws SQLException {
        DBManager.inTransactionVoid(conn -> {
            if (aggregationsSchluesselWennDaten != null && !aggregationsSchluesselWennDaten.isBlank()) {
                int n = repo.countMatchesMitAggregationsSchluessel(conn, layoutId, aggregationsSchluesselWennDaten.trim());
                // If even one match still targets the key, the whole deletion is refused and the
                // message reports the count. Nothing is changed in that case.
                if (n > 0) {
                    throw new IllegalArgumentException("Es gibt noch " + n
                            + " Zuordnungsregel(n) auf diese Meldezeile. Zuerst unter „Wo landen die Liter?“ löschen oder anpassen.");
                }
            }
            // The parent is read before anything changes. The children then get the deleted row's
            // own parent, and only after that is the row removed, so no child is left pointing at
            // a deleted row.
            Integer parentDerGeloeschten = repo.findParentId(conn, zeileId, layoutId);
            repo.reparentChildren(conn, layoutId, zeileId, parentDerGeloeschten);
            repo.deleteZeile(conn, zeileId, layoutId);
            logger.logInfo("Mengenrapport-Zeile gelöscht: Zeile_ID=" + zeileId);
        });
    }

    /**
     * The aggregation key is required. The rapport account, the art account and the container
     * prefix are each optional, but validateMatchKriterien requires at least one of them. The
     * prefix is cut to 10 characters.
     */
    public int insertMatch(int layoutId, int reihenfolge, String aggregationsSchluessel, String rapportKonto,
            String matchArtKonto, String gebindeKontoPrefix) throws SQLException {
        String rapport = blankToNull(rapportKonto);
        String agg = aggregationsSchluessel != null ? aggregationsSchluessel.trim() : "";
        if (agg.isEmpty()) {
            throw new IllegalArgumentException("Ziel-Aggregations-Schlüssel wählen (Auswertungskategorie vom Typ DATEN).");
        }
        String prefix = truncateGebindePrefix(gebindeKontoPrefix);
        String art = blankToNull(matchArtKonto);
        return DBManager.inTransaction(conn -> {
            // Criteria and key are checked on the same connection as the insert, against the
            // layout's rows as they stand at that moment.
            validateMatchKriterien(conn, rapport, art, prefix);
            Set<String> erlaubt = datenSchluesselSet(conn, layoutId);
            // The comparison is exact and case-sensitive against trimmed DATEN keys, so "apfel" is
            // rejected when only "APFEL" exists.
            if (!erlaubt.contains(agg)) {
                throw new IllegalArgumentException(
                        "Unbekannter Aggregations-Schlüssel. Legen Sie zuerst eine Auswertungskategorie (Typ DATEN) mit diesem Schlüssel an.");
            }
            int id = repo.insertMatch(conn, layoutId, reihenfolge, agg, rapport, art, prefix);
            logger.logInfo("Mengenrapport-Match angelegt: Match_ID=" + id + ", Layout_ID=" + layoutId);
            return id;
        });
    }

    /**
     * Follows the same steps as insertMatch, with a shorter message when the key is missing.
     */
    public void updateMatch(int matchId, int layoutId, int reihenfolge, String aggregationsSchluessel,
            String rapportKonto, String matchArtKonto, String gebindeKontoPrefix) throws SQLException {
        String rapport = blankToNull(rapportKonto);
        String agg = aggregationsSchluessel != null ? aggregationsSchluessel.trim() : "";
        if (agg.isEmpty()) {
            throw new IllegalArgumentException("Ziel-Aggregations-Schlüssel wählen.");
        }
        String prefix = truncateGebindePrefix(gebindeKontoPrefix);
        String art = blankToNull(matchArtKonto);
        DBManager.inTransactionVoid(conn -> {
            validateMatchKriterien(conn, rapport, art, prefix);
            Set<String> erlaubt = datenSchluesselSet(conn, layoutId);
            if (!erlaubt.contains(agg)) {
                throw new IllegalArgumentException("Unbekannter Aggregations-Schlüssel (Auswertungskategorie DATEN).");
            }
            repo.updateMatch(conn, matchId, layoutId, reihenfolge, agg, rapport, art, prefix);
            logger.logInfo("Mengenrapport-Match aktualisiert: Match_ID=" + matchId);
        });
    }

    /**
     * Matches have no dependants checked here, so they are deleted directly.
     */
    public void deleteMatch(int matchId, int layoutId) throws SQLException {
        DBManager.inTransactionVoid(conn -> {
            repo.deleteMatch(conn, matchId, layoutId);
            logger.logInfo("Mengenrapport-Match gelöscht: Match_ID=" + matchId);
        });
    }

    /**
     * Suggests the current maximum plus 10. For example, a maximum of 40 gives 50, which keeps the
     * tens spacing that reorderZeilen also produces.
     */
    public int naechsteSortierung(int layoutId) throws SQLException {
        return DBManager.inTransaction(conn -> repo.maxSortierung(conn, layoutId) + 10);
    }

    /**
     * Zeile mit ihrem neuen Parent; die Position in der Liste bestimmt die neue Sortierung.
     */
    public record ZeileReihenfolge(int zeileId, Integer parentId) {}

    /**
     * The order of the list defines both the new sort values and the parents. A null or empty list
     * returns without opening a connection.
     */
    public void reorderZeilen(int layoutId, List<ZeileReihenfolge> order) throws SQLException {
        if (order == null || order.isEmpty()) {
            return;
        }
        DBManager.inTransactionVoid(conn -> {
            // Erst auf negative Sortierwerte setzen, dann fortlaufend in Zehnerschritten neu nummerieren.
            int park = -1;
            for (ZeileReihenfolge z : order) {
                repo.updateParentUndSortierung(conn, z.zeileId(), layoutId, z.parentId(), park);
                park--;
            }
            int sort = 10;
            for (ZeileReihenfolge z : order) {
                repo.updateParentUndSortierung(conn, z.zeileId(), layoutId, z.parentId(), sort);
                sort += 10;
            }
            logger.logInfo("Mengenrapport-Reihenfolge aktualisiert: Layout_ID=" + layoutId
                    + ", " + order.size() + " Zeilen neu sortiert/verschachtelt");
        });
    }

    /**
     * Works like naechsteSortierung, but for the order of match rules.
     */
    public int naechsteMatchReihenfolge(int layoutId) throws SQLException {
        return DBManager.inTransaction(conn -> repo.maxMatchReihenfolge(conn, layoutId) + 10);
    }

    /**
     * Merges three account lists into one map from account to label, which keeps the position of
     * each first insertion. Fruit labels are written first. Container labels only fill accounts
     * that are still missing. Processing labels overwrite any earlier label, so for an account
     * found in all three lists the processing label wins.
     */
    public Map<String, String> kontoNachBezeichnungFuerAnzeige() throws SQLException {
        return DBManager.inTransaction(conn -> {
            Map<String, String> m = new LinkedHashMap<>();
            for (KategorieAuswahlEintrag e : kategorieRepo.findAktiveFruchtKontenMitBezeichnung(conn)) {
                m.put(e.getKonto(), e.getBezeichnung());
            }
            for (KategorieAuswahlEintrag e : kategorieRepo.findAktiveGebindeKontenMitBezeichnung(conn)) {
                m.putIfAbsent(e.getKonto(), e.getBezeichnung());
            }
            for (KategorieAuswahlEintrag e : kategorieRepo.findAktiveVerarbeitungKontenMitBezeichnung(conn)) {
                m.put(e.getKonto(), e.getBezeichnung());
            }
            return m;
        });
    }

    /** Rapport-Konten für die Match-Auswahl. */
    public List<KategorieAuswahlEintrag> listRapportKontenFuerMatchAuswahl() throws SQLException {
        return DBManager.inTransaction(kategorieRepo::findAktiveVerarbeitungKontenMitBezeichnung);
    }

    /** Rohstoff-/Art-Konten (Früchte). */
    public List<KategorieAuswahlEintrag> listArtKontenFuerMatchAuswahl() throws SQLException {
        return DBManager.inTransaction(kategorieRepo::findAktiveFruchtKontenMitBezeichnung);
    }

    /**
     * Unterschiedliche Zwei-Zeichen-Präfixe der aktiven Gebinde-Konten, sortiert.
     */
    public List<String> listGebindeKontoPrefixVorschlaege() throws SQLException {
        // A TreeMap both removes duplicate prefixes and sorts them. The stored example labels are
        // not returned. For example, accounts "2100", "2150" and "2200" give ["21", "22"], and
        // null or one-character accounts are skipped.
        return DBManager.inTransaction(conn -> {
            TreeMap<String, String> prefixZuBeispiel = new TreeMap<>();
            for (KategorieAuswahlEintrag e : kategorieRepo.findAktiveGebindeKontenMitBezeichnung(conn)) {
                String k = e.getKonto();
                if (k == null || k.length() < 2) {
                    continue;
                }
                String p = k.substring(0, 2);
                prefixZuBeispiel.putIfAbsent(p, e.getBezeichnung());
            }
            return new ArrayList<>(prefixZuBeispiel.keySet());
        });
    }

    /**
     * Matching is trimmed and case-insensitive, and the result is always one of the two upper-case
     * constants. For example, " daten " becomes "DATEN". Null or any other value throws.
     */
    private static String normalizeZeilenTyp(String zeilenTyp) {
        if (zeilenTyp == null) {
            throw new IllegalArgumentException("Zeilen-Typ fehlt (DATEN oder SUMME_KEYS).");
        }
        String t = zeilenTyp.trim();
        if (!"DATEN".equalsIgnoreCase(t) && !"SUMME_KEYS".equalsIgnoreCase(t)) {
            throw new IllegalArgumentException("Zeilen-Typ muss DATEN oder SUMME_KEYS sein.");
        }
        return t.equalsIgnoreCase("DATEN") ? "DATEN" : "SUMME_KEYS";
    }

    /**
     * typ is already canonical here, so every non-DATEN value is SUMME_KEYS and needs the sum list
     * instead of a key.
     */
    private static void validateZeile(String typ, String aggregationsSchluessel, String summeSchluesselListe) {
        if ("DATEN".equals(typ)) {
            if (aggregationsSchluessel == null || aggregationsSchluessel.isBlank()) {
                throw new IllegalArgumentException("Bei Typ DATEN ist der Aggregations-Schlüssel erforderlich (interner Schlüssel für Liter).");
            }
        } else {
            if (summeSchluesselListe == null || summeSchluesselListe.isBlank()) {
                throw new IllegalArgumentException("Bei Typ SUMME_KEYS ist die Summen-Liste erforderlich (kommagetrennte Schlüssel).");
            }
        }
    }

    /**
     * Each stored key is trimmed before being compared with the already trimmed argument. The
     * comparison is case-sensitive. Non-DATEN rows and rows without a key are ignored.
     */
    private void ensureUniqueDatenSchluessel(Connection conn, int layoutId, String schluessel, Integer ausserZeileId)
            throws SQLException {
        List<RapportMengenLayoutRepo.ZeileMitId> zeilen = repo.loadZeilenMitIds(conn, layoutId);
        for (RapportMengenLayoutRepo.ZeileMitId z : zeilen) {
            if (!"DATEN".equalsIgnoreCase(z.zeilenTyp()) || z.aggregationsSchluessel() == null) {
                continue;
            }
            if (!z.aggregationsSchluessel().trim().equals(schluessel)) {
                continue;
            }
            if (ausserZeileId != null && z.zeileId() == ausserZeileId) {
                continue;
            }
            throw new IllegalArgumentException("Dieser Aggregations-Schlüssel existiert bereits bei einer anderen Zeile.");
        }
    }

    /**
     * Collects the trimmed, non-blank DATEN keys of the layout in the order the repository returns
     * the rows.
     */
    private Set<String> datenSchluesselSet(Connection conn, int layoutId) throws SQLException {
        Set<String> set = new LinkedHashSet<>();
        for (RapportMengenLayoutRepo.ZeileMitId z : repo.loadZeilenMitIds(conn, layoutId)) {
            if ("DATEN".equalsIgnoreCase(z.zeilenTyp()) && z.aggregationsSchluessel() != null && !z.aggregationsSchluessel().isBlank()) {
                set.add(z.aggregationsSchluessel().trim());
            }
        }
        return set;
    }

    /**
     * The arguments arrive already passed through blankToNull, so an isEmpty check is enough. The
     * prefix is checked only for presence, not against existing accounts.
     */
    private void validateMatchKriterien(Connection conn, String rapportKonto, String matchArtKonto, String gebindePrefix)
            throws SQLException {
        boolean hasRapport = rapportKonto != null && !rapportKonto.isEmpty();
        boolean hasArt = matchArtKonto != null && !matchArtKonto.isEmpty();
        boolean hasPrefix = gebindePrefix != null && !gebindePrefix.isEmpty();
        if (!hasRapport && !hasArt && !hasPrefix) {
            throw new IllegalArgumentException(
                    "Mindestens eines angeben: Rapport-Konto (3xxx), Art-/Rohstoff-Konto (1xxx) "
                            + "oder Gebinde-Konto-Präfix.");
        }
        if (hasRapport && !kategorieRepo.istAktivesRapportKonto(conn, rapportKonto)) {
            throw new IllegalArgumentException("Rapport-Konto muss ein aktives Verarbeitungs-Konto (3xxx) sein.");
        }
        if (hasArt && !kategorieRepo.istAktivesRohstoffKonto(conn, matchArtKonto)) {
            throw new IllegalArgumentException("Art-Konto muss ein aktives Rohstoff-Konto (1xxx) sein.");
        }
    }

    private static String blankToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Blank input gives null. For example, an 11-character prefix is cut to its first 10
     * characters, while shorter prefixes are kept as they are.
     */
    private static String truncateGebindePrefix(String s) {
        String t = blankToNull(s);
        if (t == null) {
            return null;
        }
        return t.length() > 10 ? t.substring(0, 10) : t;
    }
}
