package repo;

import dto.ErpTransferData;
import dto.ErpTransferStammdatenTyp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gemeinsamer Hilfsschritt der Stammdaten-Repos: lädt, speichert bzw. löscht
 * die Mengenstaffeln eines Satzes über dieselbe offene Connection.
 */
public final class ErpTransferStaffelSupport {

    /**
     * One shared repo instance is used for all calls, since it holds no fields.
     */
    private static final ErpTransferMengenStaffelRepo REPO = new ErpTransferMengenStaffelRepo();

    private ErpTransferStaffelSupport() {}

    /** Lädt die Staffeln des Satzes und setzt sie am Objekt. */
    public static void load(Connection conn, ErpTransferStammdatenTyp typ, int id, ErpTransferData d)
            throws SQLException {
        // Invalid input is skipped without touching d or the database.
        if (d == null || typ == null || id <= 0) {
            return;
        }
        // Replaces whatever list d held, with an empty list when no rows exist.
        d.setErpTransferMengenStaffeln(REPO.findByStammdaten(conn, typ, id));
    }

    /** Speichert die Staffeln des Satzes (ersetzt sie vollständig — bei null wird gelöscht, nicht behalten). */
    public static void save(Connection conn, ErpTransferStammdatenTyp typ, int id, ErpTransferData d)
            throws SQLException {
        if (d == null || typ == null || id <= 0) {
            return;
        }
        // The list comes from erpTransferMengenStaffelnOrEmpty, so a null Staffel list reaches
        // replaceAll as an empty one.
        REPO.replaceAll(conn, typ, id, d.erpTransferMengenStaffelnOrEmpty());
    }

    /** Entfernt alle Staffeln des Satzes. */
    public static void delete(Connection conn, ErpTransferStammdatenTyp typ, int id) throws SQLException {
        if (typ == null || id <= 0) {
            return;
        }
        REPO.deleteByStammdaten(conn, typ, id);
    }
}
