/*
 * Tests the backup settings, a manual backup and the restore of an H2 backup file, and checks that
 * a failed backup on close leaves the last-backup timestamp unchanged. The backup code opens
 * progress, success and error dialogs, so both tests run only when DISPLAY is set, and
 * dialogeSchliessen disposes any windows that are left. A restore has to close every database
 * connection, copy the .mv.db file over the live database and then reopen the connections, in that
 * order. anzahl counts customers through a new connection, which also shows that the database can
 * be reached again afterwards.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import core.Config;
import core.DBConnectionManager;
import core.DBManager;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import model.Kunde;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.KundeService;

import testsupport.TestDatenbank;

/** Backup-Einstellungen (C11), „Backup erstellen“ (C12) und Wiederherstellen einer H2-Sicherung (C14). */
class BackupManagerTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
        // Kein automatisches Backup während der Tests (es schlösse die Verbindungen der anderen Tests)
        Config.setValue("backup.auto.enabled", "false");
    }

    @AfterAll
    static void dialogeSchliessen() throws Exception {
        // Without DISPLAY both tests are skipped and no window was opened, so Swing is not touched
        // at all.
        if (System.getenv("DISPLAY") == null) {
            return;
        }
        // Disposal runs on the event thread and closes every window the backup dialogs left
        // behind, so no dialog stays open after the class.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /**
     * Counts customers with exactly this surname, using a new connection from DBManager for each
     * call.
     */
    private static long anzahl(String name) throws Exception {
        try (Connection c = DBManager.getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM Tabelle_Kunde WHERE Name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * A customer with id 0 and the given surname; all other fields are fixed, so tests tell
     * customers apart only by name.
     */
    private static Kunde kunde(String name) {
        return new Kunde(0, false, null, null, null, "Frau", name, "Ruth", "Obere Gasse", "7",
                null, null, null, "CH", "8590", "Romanshorn", null, null, null, true);
    }

    @Test
    void datenNachDemBackupSindNachDerWiederherstellungWeg() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "das Backup zeigt Fortschritts- und Erfolgsdialog");
        TestDatenbank.anmelden();
        Path ordner = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "backups");
        BackupManager bm = BackupManager.getInstance();
        bm.setBackupBasePath(ordner.toString());
        bm.updateBackupSchedule("weekly");
        bm.setRetentionDays(500);
        assertEquals(ordner.toString(), bm.getBackupBasePath());
        assertEquals("weekly", Config.get("backup.frequency", ""));
        // The retention was set to 500, yet the stored value is expected to be 180.
        assertEquals("180", Config.get("backup.retention.days", ""));

        KundeService kunden = new KundeService();
        kunden.speichereKunde(kunde("Vor-dem-Backup"));
        bm.performManualBackup();
        List<Path> sicherungen;
        try (Stream<Path> s = Files.walk(ordner)) {
            // Files.walk also searches subfolders, so the count does not depend on where under
            // ordner the backup file is placed.
            sicherungen = s.filter(p -> p.getFileName().toString().endsWith(".mv.db")).toList();
        }
        assertEquals(1, sicherungen.size(), sicherungen.toString());
        // A manual backup file name begins with Produktionsdatenbank_Manuell_.
        assertTrue(sicherungen.get(0).getFileName().toString().startsWith("Produktionsdatenbank_Manuell_"));

        kunden.speichereKunde(kunde("Nach-dem-Backup"));
        assertEquals(1, anzahl("Nach-dem-Backup"));
        // Wiederherstellen wie Konfiguration → Backup → „Wiederherstellen“ mit einer .mv.db-Datei
        DBConnectionManager.closeAllConnections();
        // The copy must come after closeAllConnections, because it replaces the file the open H2
        // connections were using.
        Files.copy(sicherungen.get(0), Path.of(Config.getDatabasePath()), StandardCopyOption.REPLACE_EXISTING);
        DBManager.reopenConnections();
        // The restored file holds only rows that existed at backup time, so the customer saved
        // before the backup is still there and the later one is gone.
        assertEquals(1, anzahl("Vor-dem-Backup"));
        assertEquals(0, anzahl("Nach-dem-Backup"));
    }

    @Test
    void backupBeimSchliessenOhneErfolgSetztKeinenNeuenZeitpunkt() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "das Backup zeigt Fortschritts- und Fehlerdialog");
        TestDatenbank.anmelden();
        // Eine Datei als Backup-Ordner: keine der Backup-Methoden kann dort schreiben
        Path keinOrdner = Files.createTempFile(Path.of(System.getProperty("user.home")), "kein-ordner", ".txt");
        BackupManager bm = BackupManager.getInstance();
        String bisherigerOrdner = bm.getBackupBasePath();
        bm.setBackupBasePath(keinOrdner.toString());
        // A known old timestamp is set first, so any write by the failed backup would be visible
        // in the assertion below.
        Config.setValue("backup.last.backup", "2020-01-01T08:00:00");

        try {
            bm.performBackupOnClose();
        } finally {
            // The previous backup folder is restored in finally, even if performBackupOnClose
            // throws.
            bm.setBackupBasePath(bisherigerOrdner);
        }

        // A backup that could not write leaves backup.last.backup exactly as it was.
        assertEquals("2020-01-01T08:00:00", Config.get("backup.last.backup", null));
        // Die Verbindungen sind danach wieder offen
        assertEquals(0, anzahl("Gibt-es-nicht"));
    }
}
