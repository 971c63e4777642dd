/*
 * Tests AdminApiService against a local Platzhalter HTTP server started by starten, which also
 * points AdminApiConfig at that server and sets the key. Each test then drives the service: ping,
 * key storage, widget origins, and capacity days. The static helpers starten, widgetAnmeldung and
 * tag are reused by ConnectorServiceTest, so both classes set up the server the same way. Capacity
 * days and origins stay on the server for the whole class run, so each test uses its own day
 * offset (2, 20–22 or 40 days ahead) and its own origins. Failures are read after a null or false
 * result through getLastRequestException, wasLastErrorWidgetOriginConflict or the failure message.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import core.AdminApiConfig;
import core.DBPathHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Platzhalter;
import testsupport.TestDatenbank;

/**
 * Cidaris Connect (K2–K5, K8) über AdminApiService, wie PanelAdminApi es aufruft, gegen den
 * Connect-Platzhalter aus stubs/connect-api.
 */
class AdminApiServiceTest {

    /**
     * The key handed to the Platzhalter at start; k2 shows that a request with any other key is
     * answered with HTTP 401.
     */
    static final String KEY = "CD_PROD_ADM_TEST0000000000";
    /**
     * Started once in start and closed in stop, so all tests of the class talk to the same server
     * and see each other's data.
     */
    private static Platzhalter connect;
    /**
     * JUnit creates a new test instance per test method by default, so the last-exception and
     * conflict state of this service never carries over between tests.
     */
    private final AdminApiService api = new AdminApiService();

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        connect = starten();
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check covers the case where starten threw inside start and connect was never
        // assigned.
        if (connect != null) connect.close();
    }

    /** Startet den Platzhalter und trägt seine Adresse ein wie Einstellungen → Base URL. */
    static Platzhalter starten() throws Exception {
        Platzhalter p = Platzhalter.java("connect-api/ConnectApi.java", KEY);
        AdminApiConfig.setAdminApiValue("admin.api.environment", "production");
        // The service is given "/v1" as part of its base. widgetAnmeldung bypasses the service, so
        // it adds "/v1/signups" itself to reach the same versioned paths.
        AdminApiConfig.setAdminApiValue("admin.api.base.url", p.url() + "/v1");
        // With retries set to 0, a rejected request such as the 401 in k2 fails on its first
        // attempt.
        AdminApiConfig.setAdminApiInteger("admin.api.retry.max", 0);
        return p;
    }

    /** Anmeldung, wie sie das Buchungs-Widget beim Server anlegt; liefert den HTTP-Status. */
    static int widgetAnmeldung(Platzhalter p, LocalDate tag, String name, double kg) throws Exception {
        // The name is inserted without escaping, so callers pass plain names. kg goes through
        // double-to-string, so an argument of 350 is sent as 350.0.
        String json = "{\"dayDate\":\"" + tag + "\",\"customerName\":\"" + name + "\",\"email\":\"kunde@example.org\",\"amountKg\":" + kg + "}";
        // The request goes straight to the server with the valid key, not through AdminApiService,
        // the same way an outside booking widget would send it.
        HttpRequest r = HttpRequest.newBuilder(URI.create(p.url() + "/v1/signups")).header("X-API-Key", KEY)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
        // Only the status code is returned; callers expect 201 for a created signup.
        return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Matches on "dayDate" against LocalDate.toString, which is ISO yyyy-MM-dd. It returns null
     * when no entry matches, which callers use to show that a day was filtered out or never sent.
     */
    static Map<String, Object> tag(List<Map<String, Object>> tage, LocalDate d) {
        return tage.stream().filter(t -> d.toString().equals(t.get("dayDate"))).findFirst().orElse(null);
    }

    @Test
    void k2FalscherKeyAbgewiesenRichtigerGespeichert() {
        // A wrong key makes ping return false and records the cause, whose message must name the
        // 401 status.
        assertFalse(api.ping("CD_PROD_ADM_FALSCH000000000"));
        assertTrue(api.getLastRequestException().getMessage().contains("HTTP 401"), api.getLastRequestException().getMessage());
        assertTrue(api.ping(KEY));

        // wie «Verbindung testen» nach Erfolg: Key verschlüsselt speichern, Verifizierung setzen
        AdminApiConfig.setAdminApiKey(KEY);
        AdminApiConfig.setAdminApiKeyVerified(true);
        // Returns true only when the settings were written to the properties file read back below.
        assertTrue(AdminApiConfig.saveAdminApiConfig());
        Path datei = Path.of(DBPathHelper.getBasePath(), "config", "admin_api_config.properties");
        String gespeichert = TestDatenbank.gespeicherterWert(datei, "admin.api.admin.key");
        // The stored value differs from the plain key, yet reading through AdminApiConfig returns
        // the plain key, so the value is transformed on save and reversed on load.
        assertNotEquals(KEY, gespeichert);
        assertEquals(KEY, AdminApiConfig.getAdminApiKey());
        assertEquals("true", TestDatenbank.gespeicherterWert(datei, "admin.api.admin.key.verified"));

        // ein anderer Key hebt die Verifizierung auf (darum setzt der Test sie nach dem Speichern)
        AdminApiConfig.setAdminApiKey("CD_PROD_ADM_ANDERER00000000");
        assertFalse(AdminApiConfig.isAdminApiKeyVerified());
        // Sets KEY back so later steps and tests find a valid key in the configuration.
        AdminApiConfig.setAdminApiKey(KEY);
    }

    @Test
    void k3EinrichtungBisZumEinbettcode() {
        // 40 days ahead keeps this day apart from the days used by the other tests.
        LocalDate tag = LocalDate.now().plusDays(40);
        assertTrue(api.ping(KEY));
        assertNotNull(api.addWidgetOrigin("https://einrichtung.example", KEY));
        // The arguments are the day, a maximum of 4000 kg, 0 kg reserved locally, and status OPEN.
        assertNotNull(api.createOrUpdateCapacity(tag.toString(), 4000.0, 0.0, "OPEN", KEY));

        // Prüfungen der Schritte 2 und 3: Origin hinterlegt, zukünftiger offener Tag vorhanden
        assertTrue(api.getWidgetOrigins(KEY).stream().anyMatch(o -> "https://einrichtung.example".equals(o.get("origin"))));
        // "1900-01-01" as the from date with no end date lists every day. If the day were missing,
        // tag would return null and the get would fail the test.
        assertEquals("OPEN", tag(api.getCapacities(KEY, "1900-01-01", null), tag).get("status"));
    }

    @Test
    void k4DashboardZeigtZahlenDesServers() throws Exception {
        LocalDate tag = LocalDate.now().plusDays(2);
        api.createOrUpdateCapacity(tag.toString(), 5000.0, 1000.0, "OPEN", KEY);
        String heute = LocalDate.now().toString();
        // A newly created day starts with 0 kg registered.
        assertEquals(0.0, ((Number) tag(api.getCapacities(KEY, heute, null), tag).get("registeredKg")).doubleValue());

        // eine neue Widget-Anmeldung erscheint beim nächsten Laden, nicht erst nach der Cache-Zeit
        assertEquals(201, widgetAnmeldung(connect, tag, "Peter Keller", 350));
        Map<String, Object> t = tag(api.getCapacities(KEY, heute, null), tag);
        // The signup's 350 kg is counted right away.
        assertEquals(350.0, ((Number) t.get("registeredKg")).doubleValue());
        // Free kg = 5000 max − 1000 reserved − 350 registered = 3650.
        assertEquals(3650.0, ((Number) t.get("freeKg")).doubleValue());
        // A from date one day after the day excludes the day itself, so tag finds nothing.
        assertNull(tag(api.getCapacities(KEY, tag.plusDays(1).toString(), null), tag), "from filtert");
    }

    @Test
    void k5ProduktionstageAnlegenSerieBearbeitenLoeschen() {
        LocalDate a = LocalDate.now().plusDays(20);
        // Creates three consecutive open days, 20 to 22 days ahead, each with 3000 kg.
        for (int i = 0; i < 3; i++) {
            assertNotNull(api.createOrUpdateCapacity(a.plusDays(i).toString(), 3000.0, 0.0, "OPEN", KEY));
        }
        // Only maxKg and status are asserted on the returned day, because the reserved value is
        // passed as null.
        Map<String, Object> geaendert = api.updateCapacity(a.toString(), 3500.0, null, "OWN_ONLY", KEY);
        assertEquals(3500.0, ((Number) geaendert.get("maxKg")).doubleValue());
        assertEquals("OWN_ONLY", geaendert.get("status"));
        // Soft-deletes the middle day; it stays in the list, as the next assertions show.
        assertNotNull(api.softDeleteCapacity(a.plusDays(1).toString(), KEY));

        List<Map<String, Object>> tage = api.getCapacities(KEY, a.toString(), a.plusDays(2).toString());
        // All three days are still returned. The soft-deleted day reads as status DELETED with
        // maxKg 0.
        assertEquals(3, tage.size());
        assertEquals("DELETED", tag(tage, a.plusDays(1)).get("status"));
        assertEquals(0.0, ((Number) tag(tage, a.plusDays(1)).get("maxKg")).doubleValue());
        assertEquals("OPEN", tag(tage, a.plusDays(2)).get("status"));

        // Bearbeiten eines Tages, den der Server nicht kennt, schlägt fehl
        assertNull(api.updateCapacity(a.plusDays(30).toString(), 1.0, 0.0, "OPEN", KEY));
        // The null result comes with a recorded exception that names the server's 404 status.
        assertTrue(api.getLastRequestException().getMessage().contains("HTTP 404"));
    }

    @Test
    void k8WidgetOriginsDoppelteAbgewiesenLoeschen() {
        // The returned map is kept for its "id", which is used to delete the origin at the end.
        Map<String, Object> hof = api.addWidgetOrigin("https://hofladen.example", KEY);
        assertNotNull(api.addWidgetOrigin("https://www.mosterei.example", KEY));
        // A successful add leaves the conflict flag false.
        assertFalse(api.wasLastErrorWidgetOriginConflict());

        // Adding the same origin a second time returns null, sets the conflict flag, and gives the
        // fixed duplicate message.
        assertNull(api.addWidgetOrigin("https://hofladen.example", KEY));
        assertTrue(api.wasLastErrorWidgetOriginConflict());
        assertEquals("Diese Domain ist bereits eingetragen.", api.getWidgetOriginAddFailureUserMessage());

        // An origin with a path is also rejected, but not as a conflict, so the message uses the
        // generic prefix followed by the server's text.
        assertNull(api.addWidgetOrigin("https://hofladen.example/anmelden", KEY));
        assertFalse(api.wasLastErrorWidgetOriginConflict());
        assertTrue(api.getWidgetOriginAddFailureUserMessage().startsWith("Die Domain wurde vom Server abgelehnt: "));

        // Deletes by the id from the first add and expects true.
        assertTrue(api.deleteWidgetOrigin(((Number) hof.get("id")).intValue(), KEY));
        List<Object> origins = api.getWidgetOrigins(KEY).stream().map(o -> o.get("origin")).toList();
        assertTrue(origins.contains("https://www.mosterei.example") && !origins.contains("https://hofladen.example"), origins.toString());
        // Deleting the same id again returns false because the origin no longer exists.
        assertFalse(api.deleteWidgetOrigin(((Number) hof.get("id")).intValue(), KEY));
    }
}
