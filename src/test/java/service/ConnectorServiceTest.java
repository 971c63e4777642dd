/*
 * Tests ConnectorService in both directions: capacity days are pushed from Tabelle_Online_Capacity
 * to a placeholder server, and online sign-ups are imported from it into Tabelle_Online_Signup.
 * The placeholder, the API key and the helpers tag and widgetAnmeldung come from
 * AdminApiServiceTest. Each test writes its own days straight into the local table at a distinct
 * offset from today, acts through the connector, then checks the server through AdminApiService
 * and the local rows through plain SQL. The server is started once for the class and closed at the
 * end.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static service.AdminApiServiceTest.KEY;
import static service.AdminApiServiceTest.tag;
import static service.AdminApiServiceTest.widgetAnmeldung;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import core.AdminApiConfig;
import core.DBManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Platzhalter;
import testsupport.TestDatenbank;

/**
 * Cidaris Connect K6 (Produktionstage zum Server) und K7 (Anmeldungen importieren) über
 * ConnectorService gegen den Connect-Platzhalter, lokal in Tabelle_Online_Capacity/_Signup.
 */
class ConnectorServiceTest {

    /**
     * Shared placeholder server for all tests; stop closes it.
     */
    private static Platzhalter connect;
    private final ConnectorService connector = new ConnectorService();
    private final AdminApiService api = new AdminApiService();

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        connect = AdminApiServiceTest.starten();
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check covers a setup failure before the server was assigned.
        if (connect != null) connect.close();
    }

    /**
     * Inserts a local capacity day directly, bypassing the services, so each test controls exactly
     * what there is to sync.
     */
    private static void lokalerTag(LocalDate tag, double maxKg, double reserviertKg, String status) throws Exception {
        try (Connection c = DBManager.getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO Tabelle_Online_Capacity (Day_Date, Max_Kg, Reserved_Local_Kg, Status) VALUES (?, ?, ?, ?)")) {
            ps.setDate(1, Date.valueOf(tag));
            ps.setDouble(2, maxKg);
            ps.setDouble(3, reserviertKg);
            ps.setString(4, status);
            ps.executeUpdate();
        }
    }

    /**
     * Returns the first column of the first row, or null when no row matches; the query must have
     * exactly one parameter.
     */
    private static Object wert(String sql, Object param) throws Exception {
        try (Connection c = DBManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static double angemeldetKg(LocalDate tag) throws Exception {
        // Throws NullPointerException if the day has no row, so callers must have created it.
        return ((Number) wert("SELECT Registered_Kg FROM Tabelle_Online_Capacity WHERE Day_Date = ?", Date.valueOf(tag))).doubleValue();
    }

    @Test
    void k6ProduktionstageZumServerSynchronisieren() throws Exception {
        // Offsets of 60, 70 and minus 10 days keep each test's days apart in the shared tables.
        LocalDate a = LocalDate.now().plusDays(60);
        lokalerTag(a, 5000, 1000, "OPEN");
        lokalerTag(a.plusDays(1), 0, 0, "DELETED");
        lokalerTag(a.plusDays(2), 0, 0, "OPEN"); // ohne Menge: wird nicht übertragen

        // At least the open day with a quantity and the deleted day are sent; the day without a
        // quantity is not.
        assertTrue(connector.syncCapacitiesToServer(KEY) >= 2);
        List<Map<String, Object>> server = api.getCapacities(KEY, a.toString(), a.plusDays(2).toString());
        assertEquals(5000.0, ((Number) tag(server, a).get("maxKg")).doubleValue());
        assertEquals(1000.0, ((Number) tag(server, a).get("reservedLocalKg")).doubleValue());
        assertEquals("DELETED", tag(server, a.plusDays(1)).get("status"));
        // tag returns null here because the day without a quantity never reached the server.
        assertNull(tag(server, a.plusDays(2)));
        // Synced rows get a sync timestamp locally.
        assertNotNull(wert("SELECT Last_Sync_At FROM Tabelle_Online_Capacity WHERE Day_Date = ?", Date.valueOf(a)));

        // A blank key sends nothing and returns 0.
        assertEquals(0, connector.syncCapacitiesToServer(" "));
    }

    @Test
    void k7AnmeldungenImportierenUndAufDemServerMarkieren() throws Exception {
        LocalDate tag = LocalDate.now().plusDays(70);
        lokalerTag(tag, 3000, 0, "OPEN");
        // The day must exist both locally and on the server before the widget can accept sign-ups
        // for it.
        api.createOrUpdateCapacity(tag.toString(), 3000.0, 0.0, "OPEN", KEY);
        assertEquals(201, widgetAnmeldung(connect, tag, "Maria Brunner", 820.5));
        assertEquals(201, widgetAnmeldung(connect, tag, "Hans Meier", 120));
        // eine auf dem Server stornierte Anmeldung: lokal übernommen, aber nicht gezählt und nicht markiert
        assertEquals(201, widgetAnmeldung(connect, tag, "Zu Storno", 50));
        // Finds the server id of the sign-up to cancel by customer name.
        long storno = api.getSignups(KEY, tag.toString(), tag.toString(), null).stream()
                .filter(s -> "Zu Storno".equals(s.get("customerName"))).mapToLong(s -> ((Number) s.get("id")).longValue()).findFirst().orElseThrow();
        assertNotNull(api.updateSignupStatus(storno, "CANCELLED", KEY));

        ConnectorService.SignupImportResult r = connector.importOnlineSignupsDetailed(KEY, true);
        assertTrue(r.isFetchSucceeded());
        // All three rows are imported, but only 820.5 + 120 = 940.5 kg are counted; the cancelled
        // 50 kg are not.
        assertEquals(3, r.getImportedCount());
        assertEquals(940.5, angemeldetKg(tag));
        assertEquals("CANCELLED", wert("SELECT Status FROM Tabelle_Online_Signup WHERE Server_Signup_ID = ?", storno));
        // A successful import stores today as the last import date, the anchor for later
        // incremental runs.
        assertEquals(LocalDate.now().toString(), AdminApiConfig.getAdminApiValue("admin.api.signups.last.import.date"));
        for (Map<String, Object> s : api.getSignups(KEY, tag.toString(), tag.toString(), null)) {
            // Every server sign-up is now IMPORTED except the cancelled one, which stays
            // CANCELLED.
            assertEquals(s.get("id").equals(storno) ? "CANCELLED" : "IMPORTED", s.get("status"), String.valueOf(s.get("customerName")));
        }

        // «Aktualisieren» (inkrementell ab Anker − 3 Tage): Importiertes wird übersprungen; eine danach
        // eingehende Widget-Anmeldung kommt beim nächsten Mal dazu
        r = connector.importOnlineSignupsDetailed(KEY, false);
        // The anchor is today, so the incremental run starts three days earlier.
        assertEquals(LocalDate.now().minusDays(3).toString(), r.getFromDate());
        assertEquals(0, r.getImportedCount());
        assertEquals(201, widgetAnmeldung(connect, tag, "Erika Vogel", 275));
        assertEquals(1, connector.importOnlineSignupsDetailed(KEY, false).getImportedCount());
        // The late sign-up adds its 275 kg: 940.5 + 275 = 1215.5.
        assertEquals(1215.5, angemeldetKg(tag));
        // Four local rows, including the cancelled one.
        assertEquals(4L, ((Number) wert("SELECT COUNT(*) FROM Tabelle_Online_Signup WHERE Day_Date = ?", Date.valueOf(tag))).longValue());
    }

    @Test
    void k7ZurueckgerollterImportWirdBeimNaechstenAktualisierenNachgeholt() throws Exception {
        LocalDate tag = LocalDate.now().minusDays(10);
        lokalerTag(tag, 1000, 0, "OPEN");
        api.createOrUpdateCapacity(tag.toString(), 1000.0, 0.0, "OPEN", KEY);
        assertEquals(201, widgetAnmeldung(connect, tag, "Ruth Gerber", 300));
        // Sets the anchor to the test day, so incremental imports start three days before it.
        AdminApiConfig.setAdminApiValue("admin.api.signups.last.import.date", tag.toString());

        // ein anderer Arbeitsplatz ändert den Tag gerade (offene Transaktion): die Kapazitäts-
        // buchung des Imports läuft in die Sperre, der Import wird zurückgerollt
        try (Connection c = DBManager.getConnection(); PreparedStatement ps = c.prepareStatement(
                "UPDATE Tabelle_Online_Capacity SET Max_Kg = 1200 WHERE Day_Date = ?")) {
            // The uncommitted update keeps the row locked while the import runs, so the import
            // fails; rollback then releases the lock.
            c.setAutoCommit(false);
            ps.setDate(1, Date.valueOf(tag));
            ps.executeUpdate();
            assertFalse(connector.importOnlineSignupsDetailed(KEY, false).isFetchSucceeded());
            c.rollback();
        }

        ConnectorService.SignupImportResult r = connector.importOnlineSignupsDetailed(KEY, false);
        // The retry still starts at the day minus three, showing the failed import did not move
        // the anchor.
        assertEquals(tag.minusDays(3).toString(), r.getFromDate());
        assertEquals(1, r.getImportedCount());
        // The retried import books the 300 kg exactly once.
        assertEquals(300.0, angemeldetKg(tag));
    }

    @Test
    void k7FalscherKeyMeldetFehlerOhneImport() {
        ConnectorService.SignupImportResult r = connector.importOnlineSignupsDetailed("CD_PROD_ADM_FALSCH000000000", true);
        assertFalse(r.isFetchSucceeded());
        assertEquals(0, r.getImportedCount());
        // A wrong key fails with HTTP 401 in the failure cause and imports nothing.
        assertTrue(r.getFailureCause().getMessage().contains("HTTP 401"), r.getFailureCause().getMessage());

        r = connector.importOnlineSignupsDetailed("", true);
        assertFalse(r.isFetchSucceeded());
        // An empty key fails without a start date.
        assertNull(r.getFromDate());
    }
}
