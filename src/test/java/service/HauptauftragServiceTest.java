package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.DBManager;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/**
 * Produktionsdaten-Jobs rund um den Hauptauftrag (G1 Aktualisieren, G14, S12), wie ProduktionAdminPanel sie aufruft;
 * Übersicht, Erfassen, Löschen und Archiv (G1, G2, G6, G7) prüft ProduktionServiceTest.
 */
class HauptauftragServiceTest {

    private final HauptauftragService hauptauftragService = new HauptauftragService();
    private final AuftragService auftragService = new AuftragService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @BeforeEach
    void stammdaten() throws Exception {
        Produktionsdaten.stammdaten();
    }

    private static long id(Map<String, Object> zeile) {
        return ((Number) zeile.get("Hauptauftrag_ID")).longValue();
    }

    @Test
    void aktualisierenKorrigiertDenStatusAusDenAuftraegen() throws Exception {
        long[] ids = Produktionsdaten.auftrag(Produktionsdaten.kunde("Statuskorrektur"), null);
        long ha = ids[0];
        // Ein Auftrag wird beendet, ohne dass der Hauptauftrag nachgezogen wird
        DBManager.inTransactionVoid(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE Tabelle_Auftrag SET Status = 'beendet' WHERE Auftrag_ID = ?")) {
                ps.setLong(1, ids[1]);
                ps.executeUpdate();
            }
        });
        assertEquals("offen", hauptauftragService.findById(ha).getStatus());
        assertTrue(hauptauftragService.korrigiereAlleStatus() >= 1);
        // findById wie im Lieferschein-Dialog nach korrigiereStatus: sieht den korrigierten Status
        assertEquals("beendet", hauptauftragService.findById(ha).getStatus());
    }

    @Test
    void abgebrochenerTerminalauftragWirdReaktiviert() throws Exception {
        long ha = Produktionsdaten.auftrag(Produktionsdaten.kunde("Abbruchtest"), null)[0];
        // Abbruch im Kundenterminal (MainFrameClient)
        assertTrue(hauptauftragService.brecheHauptauftragAb(ha, "Timeout"));
        assertTrue(hauptauftragService.findeNichtAbgeschlosseneMitKundenUndProduktionSummary().stream().anyMatch(z -> id(z) == ha));
        assertEquals(0, hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage("Alle", "Alle", "abbruchtest", 100, 0).totalCount());

        // G14: "Aktivieren"
        hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(ha);
        assertFalse(hauptauftragService.findeNichtAbgeschlosseneMitKundenUndProduktionSummary().stream().anyMatch(z -> id(z) == ha));
        assertEquals("active", auftragService.findByHauptauftrag(ha).get(0).getDeleteStatus());
        assertEquals(1, hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage("Alle", "Alle", "abbruchtest", 100, 0).totalCount());
    }

    @Test
    void archivErinnerungArchiviertNurAuftraegeDieLaengerAlsDieJahreAbgeschlossenSind() throws Exception {
        long kunde = Produktionsdaten.kunde("Archivtest");
        long alt = Produktionsdaten.produktion(Timestamp.valueOf(LocalDateTime.now().minusYears(3)), kunde, "beendet", "Lohn",
                Produktionsdaten.BAG_IN_BOX, 5).getHauptauftragId();
        long neu = Produktionsdaten.produktion(kunde, "beendet", "Lohn", Produktionsdaten.BAG_IN_BOX, 5).getHauptauftragId();
        long offen = Produktionsdaten.auftrag(kunde, null)[0];
        // Verrechnen (ERPTransfer) macht beide Aufträge schreibgeschützt und setzt AbgeschlossenAm
        for (long ha : List.of(alt, neu)) {
            new ErpTransferExportService().setAuftragVerrechnet(auftragService.findByHauptauftrag(ha).get(0).getAuftragId());
            assertEquals("verrechnet", hauptauftragService.findById(ha).getStatus());
        }
        // Testdaten: der alte Auftrag wurde vor drei Jahren abgeschlossen
        DBManager.inTransactionVoid(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE Tabelle_Hauptauftrag SET AbgeschlossenAm = ? WHERE Hauptauftrag_ID = ?")) {
                ps.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().minusYears(3)));
                ps.setLong(2, alt);
                ps.executeUpdate();
            }
        });
        assertEquals(1, hauptauftragService.zaehleArchivReminderKandidaten(2));
        assertEquals(0, hauptauftragService.zaehleArchivReminderKandidaten(4));

        // "Jetzt archivieren" im ArchivReminderDialog
        assertEquals(1, hauptauftragService.archiviereReminderKandidaten(2));
        assertEquals(0, hauptauftragService.zaehleArchivReminderKandidaten(2));
        assertTrue(istArchiviert(alt));
        assertFalse(istArchiviert(neu));
        assertFalse(istArchiviert(offen));
    }

    private boolean istArchiviert(long ha) throws Exception {
        return hauptauftragService.findeGeloeschteUndArchivierte().stream()
                .anyMatch(z -> id(z) == ha && z.get("ArchiviertAm") != null);
    }
}
