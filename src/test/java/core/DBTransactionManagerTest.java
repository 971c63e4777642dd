/*
 * Proves that DBManager.inTransactionVoid leaves nothing behind when its callback fails partway
 * through. The callback inserts a customer and then calls next on a ResultSet it has already
 * closed, which makes JDBC throw SQLException. A separate query afterwards must find no row with
 * that id.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

/** Transaktionen über DBManager.inTransaction: ein Fehler mitten in der Arbeit lässt nichts zurück. */
class DBTransactionManagerTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @Test
    void fehlerMitGeschlossenemResultSetNimmtDieSchreibvorgaengeZurueck() throws Exception {
        // The SQLException must reach the caller as that type, or assertThrows fails.
        assertThrows(SQLException.class, () -> DBManager.inTransactionVoid(conn -> {
            conn.createStatement().executeUpdate("INSERT INTO Tabelle_Kunde (CustomerID, IstOrganisation, Name, Status)"
                    + " VALUES (9410, 0, 'Halb gespeichert', 1)");
            ResultSet rs = conn.createStatement().executeQuery("SELECT Name FROM Tabelle_Kunde WHERE CustomerID = 9410");
            rs.close();
            rs.next();
        }));
        // A new connection outside the transaction must count zero rows for the id, which shows
        // the insert was rolled back and not committed.
        try (Connection c = DBManager.getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM Tabelle_Kunde WHERE CustomerID = 9410")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }
}
