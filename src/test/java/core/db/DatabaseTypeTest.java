/*
 * Checks how DatabaseType maps configuration strings to its constants and which constants count as
 * server databases.
 */
package core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DatabaseTypeTest {

    @Test
    void liestDieDreiWerte() {
        // Matching ignores case and surrounding spaces, as " MariaDB " shows; the loop then proves
        // that each constant's own config value maps back to that constant.
        assertEquals(DatabaseType.H2, DatabaseType.fromConfigValue("h2"));
        assertEquals(DatabaseType.MARIADB, DatabaseType.fromConfigValue(" MariaDB "));
        assertEquals(DatabaseType.MYSQL, DatabaseType.fromConfigValue("MYSQL"));
        for (DatabaseType t : DatabaseType.values()) {
            assertEquals(t, DatabaseType.fromConfigValue(t.getConfigValue()));
        }
    }

    @Test
    void unbekannterOderFehlenderWertGiltAlsH2() {
        // Any unmatched string, and null too, falls back to H2 instead of failing.
        assertEquals(DatabaseType.H2, DatabaseType.fromConfigValue("oracle"));
        assertEquals(DatabaseType.H2, DatabaseType.fromConfigValue(null));
    }

    @Test
    void nurMariaDbUndMySqlSindServerDatenbanken() {
        assertFalse(DatabaseType.H2.isServerDatabase());
        assertTrue(DatabaseType.MARIADB.isServerDatabase());
        assertTrue(DatabaseType.MYSQL.isServerDatabase());
    }
}
