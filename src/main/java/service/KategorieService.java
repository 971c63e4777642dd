/*
 * Serves category (Konto) lookups for selection lists and validated edits of category master data,
 * each as one KategorieRepo call inside its own DBManager transaction. Read methods pass straight
 * through. The two write methods first require AccessControl.requireStammdatenverwaltung, then
 * validate and normalize input outside the transaction, and only then update or insert. Status is
 * limited to the exact strings Aktiv and Inaktiv after trimming.
 */
package service;

import core.AccessControl;
import core.DBManager;

import dto.KategorieAuswahlEintrag;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import repo.KategorieRepo;

/**
 * Fachlicher Zugriff auf Kategorie (Konten) für UI-Auswahl.
 */
public class KategorieService {

    private final KategorieRepo kategorieRepo = new KategorieRepo();

    public List<KategorieAuswahlEintrag> findAktiveGebindeKontenMitBezeichnung() throws SQLException {
        return DBManager.inTransaction(conn -> kategorieRepo.findAktiveGebindeKontenMitBezeichnung(conn));
    }

    public boolean istAktiveGebindeKategorie(int kategorieId) throws SQLException {
        return DBManager.inTransaction(conn -> kategorieRepo.istAktiveGebindeKategorie(conn, kategorieId));
    }

    public List<KategorieAuswahlEintrag> findAktiveFruchtKontenMitBezeichnung() throws SQLException {
        return DBManager.inTransaction(conn -> kategorieRepo.findAktiveFruchtKontenMitBezeichnung(conn));
    }

    public List<KategorieAuswahlEintrag> findAktiveVerarbeitungKontenMitBezeichnung() throws SQLException {
        return DBManager.inTransaction(conn -> kategorieRepo.findAktiveVerarbeitungKontenMitBezeichnung(conn));
    }

    public List<KategorieAuswahlEintrag> findAktiveFiltrationKontenMitBezeichnung() throws SQLException {
        return DBManager.inTransaction(conn -> kategorieRepo.findAktiveFiltrationKontenMitBezeichnung(conn));
    }

    public boolean istAktiveFruchtKategorie(int kategorieId) throws SQLException {
        return DBManager.inTransaction(conn -> kategorieRepo.istAktiveFruchtKategorie(conn, kategorieId));
    }

    public boolean istAktiveVerarbeitungKategorie(int kategorieId) throws SQLException {
        return DBManager.inTransaction(conn -> kategorieRepo.istAktiveVerarbeitungKategorie(conn, kategorieId));
    }

    public boolean istAktiveFiltrationKategorie(int kategorieId) throws SQLException {
        return DBManager.inTransaction(conn -> kategorieRepo.istAktiveFiltrationKategorie(conn, kategorieId));
    }

    public List<Map<String, Object>> findAllKategorienOrdered() throws SQLException {
        return DBManager.inTransaction(conn -> kategorieRepo.findAllOrdered(conn));
    }

    /**
     * Kategoriename mit Konto: "Bezeichnung (1251)" bzw. "(1251)" wenn Bezeichnung leer.
     */
    public String formatKategorieAnzeigeMitKonto(int kategorieId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // The repository gives the account number at index 0 and the description at index 1.
            // For an unknown ID it gives null, which falls back to "Kategorie #" followed by the
            // ID.
            String[] kb = kategorieRepo.findKontoUndBezeichnungById(conn, kategorieId);
            if (kb == null) {
                return "Kategorie #" + kategorieId;
            }
            // Null parts become empty strings. Example: konto 1251 with description " Apfel "
            // gives "Apfel (1251)", and with a null description gives "(1251)".
            String konto = kb[0] != null ? kb[0] : "";
            String bez = kb[1] != null ? kb[1].trim() : "";
            if (bez.isEmpty()) {
                return "(" + konto + ")";
            }
            return bez + " (" + konto + ")";
        });
    }

    public String[] findKontoUndBezeichnungById(int kategorieId) throws SQLException {
        // Same lookup as in formatKategorieAnzeigeMitKonto, but it returns the raw array, or null,
        // without formatting.
        DBManager.TransactionFunction<String[]> work = conn -> kategorieRepo.findKontoUndBezeichnungById(conn, kategorieId);
        return DBManager.inTransaction(work);
    }

    /**
     * Bearbeiten: nur Bezeichnung und Status; Konto (Nummer) bleibt unverändert.
     *
     * @param bezeichnung leer oder null → Bezeichnung in der DB auf NULL
     * @param status      {@code Aktiv} oder {@code Inaktiv}
     */
    public void aktualisiereKategorieStammdaten(int kategorieId, String bezeichnung, String status) throws SQLException {
        // Permission is checked before any argument validation.
        AccessControl.requireStammdatenverwaltung();
        if (kategorieId <= 0) {
            throw new IllegalArgumentException("Ungültige Kategorie-ID.");
        }
        if (status == null || status.trim().isEmpty()) {
            throw new IllegalArgumentException("Status ist erforderlich.");
        }
        String st = status.trim();
        // The comparison is case-sensitive on the trimmed value, so "aktiv" is rejected while "
        // Aktiv " is stored as "Aktiv".
        if (!"Aktiv".equals(st) && !"Inaktiv".equals(st)) {
            throw new IllegalArgumentException("Status muss „Aktiv“ oder „Inaktiv“ sein.");
        }
        String bezRaw = bezeichnung == null ? null : bezeichnung.trim();
        // A blank description is normalized to null, which clears it in the database.
        String bezDb = (bezRaw == null || bezRaw.isEmpty()) ? null : bezRaw;
        String statusDb = st;

        DBManager.inTransactionVoid(conn -> {
            // The affected row count is the only existence check. Zero rows means there is no
            // category with that ID, and the failure is thrown inside the transaction.
            int n = kategorieRepo.updateBezeichnungUndStatus(conn, kategorieId, bezDb, statusDb);
            if (n == 0) {
                throw new IllegalArgumentException("Kategorie nicht gefunden.");
            }
        });
    }

    /**
     * Neues Konto (1000–4999) mit Bezeichnung und Status.
     */
    public int legeNeuesKontoAn(String konto, String bezeichnung, String status) throws SQLException {
        AccessControl.requireStammdatenverwaltung();
        validiereNeuesKontoKennung(konto);
        if (status == null || status.trim().isEmpty()) {
            throw new IllegalArgumentException("Status ist erforderlich.");
        }
        String st = status.trim();
        if (!"Aktiv".equals(st) && !"Inaktiv".equals(st)) {
            throw new IllegalArgumentException("Status muss „Aktiv“ oder „Inaktiv“ sein.");
        }
        // Unlike the edit path, a new account needs a non-blank description, so both null and
        // whitespace fail.
        String bezRaw = bezeichnung == null ? "" : bezeichnung.trim();
        if (bezRaw.isEmpty()) {
            throw new IllegalArgumentException("Bezeichnung ist für ein neues Konto erforderlich.");
        }
        String kTrim = konto.trim();
        String statusDb = st;
        return DBManager.inTransaction(conn -> {
            // The duplicate check and the insert run in one transaction. The int that insert
            // returns is passed back to the caller.
            if (kategorieRepo.existsKonto(conn, kTrim)) {
                throw new IllegalArgumentException(
                        "Ein Konto mit der Nummer „" + kTrim + "“ existiert bereits.");
            }
            return kategorieRepo.insert(conn, kTrim, bezRaw, statusDb);
        });
    }

    /**
     * The regex requires exactly four digits with a first digit from 1 to 4, so "1251" passes
     * while "5000" and "125" fail. The parsed number is then also checked against 1000 to 4999.
     */
    private static void validiereNeuesKontoKennung(String konto) {
        if (konto == null || konto.trim().isEmpty()) {
            throw new IllegalArgumentException("Kontonummer fehlt.");
        }
        String t = konto.trim();
        if (!t.matches("[1234]\\d{3}")) {
            throw new IllegalArgumentException(
                    "Konto muss vierstellig sein und mit 1, 2, 3 oder 4 beginnen.");
        }
        try {
            int n = Integer.parseInt(t);
            if (n < 1000 || n > 4999) {
                throw new IllegalArgumentException("Konto muss im Bereich 1000–4999 liegen.");
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Ungültige Kontonummer.");
        }
    }
}
