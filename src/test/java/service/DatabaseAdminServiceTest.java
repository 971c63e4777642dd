/*
 * Tests DatabaseAdminService as used by the database settings page: the connection report, the
 * list of program tables, chunked export, and row import with a duplicate check. The chunk test
 * reads TABELLE_KUNDE page by page and checks that no id appears twice. The import tests write
 * rows through insertRow, then read them back with plain JDBC or check the next id a new customer
 * gets. The last test reaches the page's private CSV parser by reflection to check how it handles
 * doubled quotes.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.DBManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import model.Kunde;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

/**
 * Datenbank-Diagnose (D4) und CSV-Export/-Import aller Tabellen (D12) über den Dienst, den die
 * Seite Kritische Einstellungen → Datenbank benutzt.
 */
class DatabaseAdminServiceTest {

    private final DatabaseAdminService service = new DatabaseAdminService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @Test
    void diagnoseMeldetEineBeschreibbareDatenbank() {
        // The report is plain text; the test checks that it names H2 and that a read/write check
        // passed.
        String bericht = service.testDatabaseConnection();
        assertTrue(bericht.contains("H2"), bericht);
        assertTrue(bericht.contains("kann gelesen und geschrieben werden"), bericht);
    }

    /** Nur die Tabellen des Programms: H2 2.x meldet INFORMATION_SCHEMA-Tabellen ebenfalls als TABLE. */
    @Test
    void exportListetNurDieTabellenDesProgramms() {
        // Table names come back in upper case, as in TABELLE_KUNDE.
        List<String> tabellen = service.getAllTableNames();
        assertTrue(tabellen.contains("TABELLE_KUNDE"), tabellen.toString());
        assertTrue(tabellen.contains("SYSTEM_SHARED_CONFIG"), tabellen.toString());
        assertFalse(tabellen.contains("SETTINGS") || tabellen.contains("USERS") || tabellen.contains("CONSTANTS"),
                tabellen.toString());
    }

    @Test
    void abschnitteUeberlappenNichtUndImportUeberspringtDubletten() throws Exception {
        // Adds customers 9100 to 9102 so the table has rows beyond a single chunk of 2.
        for (int i = 0; i < 3; i++) {
            service.insertRow("TABELLE_KUNDE", new String[] {"CUSTOMERID", "ISTORGANISATION", "NAME", "ORT", "STATUS"},
                    new String[] {String.valueOf(9100 + i), "FALSE", "Import-" + i, "Amriswil", "TRUE"});
        }
        List<String> ids = new ArrayList<>();
        // Pages in steps of 2 and stops at the first chunk with fewer than 2 rows. For example, 5
        // rows give chunks of 2, 2 and 1; an even row count ends with an empty chunk.
        for (int offset = 0; ; offset += 2) {
            // ExportData is closed after each chunk by try-with-resources.
            try (DatabaseAdminService.ExportData daten = service.exportTableDataChunk("TABELLE_KUNDE", offset, 2)) {
                ResultSet rs = daten.getResultSet();
                int zeilen = 0;
                while (rs.next()) {
                    ids.add(rs.getString(1));
                    zeilen++;
                }
                // The first column is CUSTOMERID, which is the value collected into ids.
                assertEquals("CUSTOMERID", daten.getMetaData().getColumnName(1));
                if (zeilen < 2) {
                    break;
                }
            }
        }
        // The number of distinct ids equals the list size, so no row appears in two chunks.
        assertEquals(ids.stream().distinct().count(), ids.size(), ids.toString());
        assertTrue(ids.containsAll(List.of("9100", "9101", "9102")), ids.toString());

        // Dublettenprüfung über die erste Spalte; ein leeres Feld wird zu NULL
        assertTrue(service.existsInTable("TABELLE_KUNDE", "CUSTOMERID", "9101"));
        assertFalse(service.existsInTable("TABELLE_KUNDE", "CUSTOMERID", "9199"));
        // The NAME value contains quotes and a comma and must be stored literally. The empty TEL2
        // must become NULL.
        service.insertRow("TABELLE_KUNDE", new String[] {"CUSTOMERID", "ISTORGANISATION", "NAME", "TEL2", "STATUS"},
                new String[] {"9199", "FALSE", "Hof \"Sonnenberg\", Eingang B", "", "TRUE"});
        try (Connection c = DBManager.getConnection();
                ResultSet rs = c.createStatement().executeQuery(
                        "SELECT NAME, TEL2, ISTORGANISATION FROM TABELLE_KUNDE WHERE CUSTOMERID = 9199")) {
            assertTrue(rs.next());
            assertEquals("Hof \"Sonnenberg\", Eingang B", rs.getString(1));
            assertEquals(null, rs.getString(2));
            // The text "FALSE" is stored as boolean false.
            assertFalse(rs.getBoolean(3));
        }
        // A key value with extra text fails with SQLException.
        assertThrows(SQLException.class, () -> service.insertRow("TABELLE_KUNDE",
                new String[] {"CUSTOMERID", "NAME"}, new String[] {"9198; DROP", "x"}));
        // A table name with extra text fails the duplicate check with SQLException.
        assertThrows(SQLException.class, () -> service.existsInTable("TABELLE_KUNDE; --", "NAME", "x"));
    }

    /** Nach dem Import höherer Schlüssel bekommt ein neuer Kunde eine freie ID (keine PK-Verletzung). */
    @Test
    void nachDemImportVergibtDasProgrammIdsNachDemHoechstenSchluessel() throws Exception {
        TestDatenbank.anmelden();
        for (String id : new String[] {"9500", "9501"}) {
            service.insertRow("TABELLE_KUNDE", new String[] {"CUSTOMERID", "ISTORGANISATION", "NAME", "STATUS"},
                    new String[] {id, "FALSE", "Import-" + id, "TRUE"});
        }
        // Moves the identity past the highest imported key, 9501.
        service.continueIdentityAfterImport("TABELLE_KUNDE", "CUSTOMERID");
        // The next customer therefore gets 9502.
        assertEquals(9502, new KundeService().erstelleKunde(new Kunde(0, false, null, null, null, "Frau", "Neu",
                "Anna", null, null, null, null, null, "CH", "8580", "Amriswil", null, null, null, true)));
    }

    /** Der Import liest verdoppelte Anführungszeichen so, wie der Export sie schreibt. */
    @Test
    void csvZeileMitVerdoppeltenAnfuehrungszeichen() throws Exception {
        // parseCsvLine is private on the page, so it is reached by reflection. The page is built
        // with a null host, which is enough for parsing.
        Class<?> seite = Class.forName("gui.panel.config.ConfigDatenbankPage");
        Constructor<?> ctor = seite.getDeclaredConstructor(Class.forName("gui.panel.config.ConfigCriticalHost"));
        ctor.setAccessible(true);
        Method parse = seite.getDeclaredMethod("parseCsvLine", String.class, int.class);
        parse.setAccessible(true);
        Object page = ctor.newInstance((Object) null);
        // With an expected count of 4, the trailing comma gives an empty third field and the
        // missing fourth field is padded with "". The quoted field turns each doubled quote into
        // one quote.
        assertArrayEquals(new String[] {"1002", "Hof \"Sonnenberg\", Eingang B", "", ""},
                (String[]) parse.invoke(page, "1002,\"Hof \"\"Sonnenberg\"\", Eingang B\",", 4));
        // In the quoted value a""""b, four quotes collapse to two, giving a""b.
        assertArrayEquals(new String[] {"a\"\"b"}, (String[]) parse.invoke(page, "\"a\"\"\"\"b\"", 1));
    }
}
