package service;

import core.AccessControl;
import core.DBManager;

import dto.ProduktionsfreigabeHistorieDTO;
import dto.VerarbeitungDTO;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import repo.ProduktionRepo;
import repo.ProduktionsfreigabeRepo;
import repo.VerarbeitungRepo;

import util.LogManager;

/**
 * ProduktionsfreigabeService - Verwaltet die Freigabe von Produktionen.
 */
public class ProduktionsfreigabeService {

    private static final LogManager logger = LogManager.getInstance();
    private final ProduktionsfreigabeRepo produktionsfreigabeRepo = new ProduktionsfreigabeRepo();
    private final ProduktionRepo produktionRepo = new ProduktionRepo();
    private final VerarbeitungRepo verarbeitungRepo = new VerarbeitungRepo();

    /**
     * Gibt eine Produktion frei.
     * <p>
     * Freigabe und MHD-Berechnung laufen in einer Transaktion.
     * Ist fuer die Verarbeitung am Auftrag eine Haltbarkeit in Tagen hinterlegt, wird das MHD als heutiges Datum + Haltbarkeit in Tagen berechnet.
     * Wenn am Auftrag keine Verarbeitung hinterlegt ist, wird das MHD nicht gesetzt und eine Warnung
     * zurückgegeben (UI sollte den Anwender zur Verarbeitung am Auftrag auffordern).
     *
     * @param prodId   die freizugebende Produktion
     * @param userId   der User, der die Freigabe erteilt
     * @param begruendung optionale Begruendung fuer kritische Produkte
     * @return Warnungen zur MHD-Ermittlung (z. B. Produktion ohne Verarbeitung am Auftrag)
     * @throws SQLException bei DB-Fehlern
     */
    public List<String> freigeben(long prodId, String userId, String begruendung) throws SQLException {
        // The write-access check runs before any connection is opened, so a caller without rights
        // gets no history entry and no MHD change.
        AccessControl.requireWriteAccess();
        List<String> warnungen = new ArrayList<>();
        // The release entry and the MHD update commit together, so an SQLException from the MHD
        // step also undoes the release. Missing MHD data only produces warnings and does not
        // abort.
        DBManager.inTransaction(conn -> {
            produktionsfreigabeRepo.setFreigabe(conn, prodId, true, userId, "Freigabe", begruendung);
            warnungen.addAll(setzeMhdBeiFreigabe(conn, prodId));
            logger.logInfo("Produktion " + prodId + " freigegeben von " + userId);
            return null;
        });
        // This runs after the commit, in its own transactions. It catches every exception, so a
        // failed status update never reverses a release that is already committed.
        aktualisiereAuftragsstatusNachFreigabe(java.util.Collections.singletonList(prodId));
        return warnungen;
    }

    /**
     * Nimmt die Freigabe einer Produktion zurück.
     * Grund ist Pflicht (wird im Log und im Historie-Eintrag gespeichert).
     *
     * @param prodId   die Produktion, deren Freigabe zurückgenommen wird
     * @param userId   der User, der die Freigabe zurücknimmt
     * @param grund    Grund für die Zurücknahme (Pflichtfeld, Freitext)
     * @param begruendung optionale Begründung für kritische Produkte
     * @param zuruecknahmeDatum optionales Datum der Zurücknahme (darf null sein)
     * @throws SQLException bei DB-Fehlern
     */
    public void freigabeZuruecknehmen(long prodId, String userId, String grund, String begruendung, Timestamp zuruecknahmeDatum) throws SQLException {
        AccessControl.requireWriteAccess();
        // This is checked before the transaction starts, so a blank reason such as "   " is
        // rejected without touching the database.
        if (grund == null || grund.trim().isEmpty()) {
            throw new IllegalArgumentException("Grund ist Pflichtfeld und darf nicht leer sein");
        }
        DBManager.inTransaction(conn -> {
            produktionsfreigabeRepo.setFreigabe(conn, prodId, false, userId, grund, begruendung, zuruecknahmeDatum);
            logger.logInfo("Freigabe für Produktion " + prodId + " zurückgenommen von " + userId + " (Grund: " + grund + ")");
            return null;
        });
        // A withdrawal leaves the MHD as it is. Only the Hauptauftrag status is recomputed.
        aktualisiereAuftragsstatusNachFreigabe(java.util.Collections.singletonList(prodId));
    }

    /**
     * Overload without explicit timestamp (passes null).
     */
    public void freigabeZuruecknehmen(long prodId, String userId, String grund, String begruendung) throws SQLException {
        freigabeZuruecknehmen(prodId, userId, grund, begruendung, null);
    }

    /**
     * Laedt die Freigabe-Historie einer Produktion.
     */
    public List<ProduktionsfreigabeHistorieDTO> findHistorieByProdId(long prodId) throws SQLException {
        return DBManager.inTransaction(conn -> produktionsfreigabeRepo.findHistorieByProdId(conn, prodId));
    }

    /**
     * Prueft, ob eine Produktion aktuell freigegeben ist.
     *
     * @param prodId die zu pruefende Produktion
     * @return true wenn die Produktion freigegeben ist
     * @throws SQLException bei DB-Fehlern
     */
    public boolean existiertFreigabe(long prodId) throws SQLException {
        return DBManager.inTransaction(conn -> produktionsfreigabeRepo.existiertFreigabe(conn, prodId));
    }

    /**
     * Liest den aktuellen Freigabestatus einer Produktion.
     *
     * @param prodId die Produktion
     * @return true/false wenn vorhanden, sonst null
     * @throws SQLException bei DB-Fehlern
     */
    public Boolean getFreigabeStatus(long prodId) throws SQLException {
        return DBManager.inTransaction(conn -> produktionsfreigabeRepo.getFreigabeStatus(conn, prodId));
    }

    /**
     * Liest den aktuellen Freigabestatus fuer mehrere Produktionen (Batched).
     *
     * @param prodIds Liste der Produktionen
     * @return Map prodId -> freigegeben (true/false)
     * @throws SQLException bei DB-Fehlern
     */
    public Map<Long, Boolean> getFreigabeStatusByProdIds(List<Long> prodIds) throws SQLException {
        // Null or an empty list returns a new mutable map without a database call.
        if (prodIds == null || prodIds.isEmpty()) {
            return new HashMap<>();
        }
        return DBManager.inTransaction(conn -> produktionsfreigabeRepo.getFreigabeStatusByProdIds(conn, prodIds));
    }

    /**
     * Setzt fuer alle uebergebenen Produktionen in einer Transaktion je einen Freigabe-Historie-Eintrag.
     * Ist fuer die Verarbeitung am Auftrag eine Haltbarkeit in Tagen hinterlegt, wird fuer jede Produktion MHD = heutiges Datum + Haltbarkeit in Tagen berechnet.
     * Enthaelt eine Warnung, wenn am Auftrag keine Verarbeitung hinterlegt ist (MHD wird dann nicht gesetzt).
     *
     * @param prodIds Liste der freizugebenden Produktionen
     * @param userId Benutzer, der die Freigabe erteilt
     * @param begruendung optionale Begruendung fuer kritische Produkte
     * @return Warnungen zur MHD-Ermittlung (Produktionen ohne Verarbeitung am Auftrag)
     * @throws SQLException bei DB-Fehlern
     */
    public List<String> freigebenBulk(List<Long> prodIds, String userId, String begruendung) throws SQLException {
        AccessControl.requireWriteAccess();
        // Write access is checked before the empty check, so even an empty list needs rights. The
        // empty result is immutable, unlike the list returned otherwise.
        if (prodIds == null || prodIds.isEmpty()) {
            return List.of();
        }
        List<String> warnungen = new ArrayList<>();
        DBManager.inTransaction(conn -> {
            produktionsfreigabeRepo.setFreigabeBulk(conn, prodIds, true, userId, "Freigabe", begruendung);
            for (Long pid : prodIds) {
                // Null IDs get no MHD calculation here. The log count below still includes them.
                if (pid != null) {
                    warnungen.addAll(setzeMhdBeiFreigabe(conn, pid));
                }
            }
            logger.logInfo((prodIds.size()) + " Produktionen gesammelt freigegeben von " + userId);
            return null;
        });
        aktualisiereAuftragsstatusNachFreigabe(prodIds);
        return warnungen;
    }

    /**
     * Bei Freigabe: setzt das MHD aus der Verarbeitung (Haltbarkeit in Tagen), sofern kein manuelles MHD gepflegt ist;
     * MHD_Manuell wird dabei auf false gesetzt.
     * Wenn die Produktion nicht gefunden wird, am Auftrag keine Verarbeitung oder keine Verarbeitung mit Haltbarkeit in Tagen hinterlegt ist, wird eine Warnung zurückgegeben.
     *
     * @return Warnungen (z. B. für Produktion ohne Verarbeitung); bei Erfolg leer
     */
    private List<String> setzeMhdBeiFreigabe(Connection conn, long prodId) throws SQLException {
        List<String> warnungen = new ArrayList<>();
        String sql = "SELECT p.MHD_Manuell, a.Verarbeitung FROM Tabelle_Produktion p " +
            "LEFT JOIN Tabelle_Auftrag a ON a.Auftrag_ID = p.Auftrag_ID WHERE p.Prod_ID = ?";
        boolean manuell = false;
        String verarbeitung = null;
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    warnungen.add("Produktion " + prodId + ": nicht gefunden, MHD nicht berechnet.");
                    return warnungen;
                }
                // JDBC getBoolean returns false for SQL NULL, so an unset MHD_Manuell counts as
                // not manual.
                manuell = rs.getBoolean("MHD_Manuell");
                verarbeitung = rs.getString("Verarbeitung");
            }
        }
        // A manually kept MHD is left untouched and produces no warning.
        if (manuell) {
            return warnungen;
        }
        if (verarbeitung == null || verarbeitung.isBlank()) {
            String msg = "Produktion " + prodId + ": keine Verarbeitung am Auftrag — MHD nicht berechnet.";
            warnungen.add(msg);
            logger.logWarning(msg);
            return warnungen;
        }
        // The trimmed name is used for the lookup and in all messages.
        VerarbeitungDTO verarbeitungDto = verarbeitungRepo.findByBezeichnung(conn, verarbeitung.trim());
        Integer tage = verarbeitungDto != null ? verarbeitungDto.getHaltbarkeitTage() : null;
        // Zero or negative days count as missing, so the MHD can never be today or earlier.
        if (tage == null || tage <= 0) {
            String msg = "Produktion " + prodId + ": Haltbarkeit in Tagen fehlt für Verarbeitung \"" + verarbeitung.trim() + "\" — MHD nicht berechnet.";
            warnungen.add(msg);
            logger.logWarning(msg);
            return warnungen;
        }
        // This uses the system default time zone and keeps the date only. With tage = 14, a
        // release today gives an MHD 14 calendar days ahead.
        Date mhd = Date.valueOf(LocalDate.now().plusDays(tage));
        // Passing false resets MHD_Manuell, as the method contract states.
        produktionRepo.updateMhd(conn, prodId, mhd, false);
        logger.logInfo("Produktion " + prodId + ": MHD " + mhd + " (" + tage + " Tage, " + verarbeitung.trim() + ")");
        return warnungen;
    }

    /** Status-Spiegelung: Hauptauftrag-Status nach Freigabe/Zuruecknahme neu berechnen */
    private void aktualisiereAuftragsstatusNachFreigabe(List<Long> prodIds) {
        if (prodIds == null || prodIds.isEmpty()) {
            return;
        }
        try {
            Set<Long> hauptauftragIds = DBManager.inTransaction(conn -> {
                Set<Long> ids = new HashSet<>();
                // One placeholder per ID, e.g. three IDs give "?,?,?".
                String placeholders = String.join(",", java.util.Collections.nCopies(prodIds.size(), "?"));
                String sql = "SELECT DISTINCT a.Hauptauftrag_ID FROM Tabelle_Produktion p " +
                    "INNER JOIN Tabelle_Auftrag a ON a.Auftrag_ID = p.Auftrag_ID " +
                    "WHERE p.Prod_ID IN (" + placeholders + ") AND a.Hauptauftrag_ID IS NOT NULL";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    int i = 1;
                    for (Long pid : prodIds) {
                        stmt.setLong(i++, pid);
                    }
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            ids.add(rs.getLong(1));
                        }
                    }
                }
                return ids;
            });
            HauptauftragService hauptauftragService = new HauptauftragService();
            for (Long haId : hauptauftragIds) {
                hauptauftragService.korrigiereStatus(haId);
            }
        } catch (Exception e) {
            logger.logWarning("Status-Spiegelung nach Freigabe fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Liest die Freigabedaten für eine Produktion.
     *
     * @param prodId die Produktions-ID
     * @return Map mit Freigabedaten
     * @throws SQLException bei DB-Fehlern
     */
    public Map<String, Object> getFreigabeDaten(long prodId) throws SQLException {
        return DBManager.inTransaction(conn -> produktionsfreigabeRepo.getFreigabeDaten(conn, prodId));
    }
}
