package util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Felder der Update-Metadaten, wie UpdateController/UpdateDialog sie lesen. */
class SimpleJsonTest {

    private static final String JSON = "{\"version\":\"2.4.1\",\"build\":17,\"date\":null,"
            + "\"changes\":[\"Neu: \\\"Export\\\"\",\"Fix\"],"
            + "\"files\":[{\"target\":\"lib/a.jar\",\"url\":\"https://x/a.jar\"},{\"target\":\"b\"},3]}";

    @Test
    void liestFelderUndFehlendeAlsNull() {
        assertEquals("2.4.1", SimpleJson.getString(JSON, "version"));
        assertEquals("17", SimpleJson.getString(JSON, "build"));
        assertNull(SimpleJson.getString(JSON, "date"));
        assertNull(SimpleJson.getString(JSON, "jarUrl"));
        assertEquals(List.of("Neu: \"Export\"", "Fix"), SimpleJson.getStringArray(JSON, "changes"));
        assertTrue(SimpleJson.getStringArray(JSON, "fehlt").isEmpty());
        assertTrue(SimpleJson.getStringArray(JSON, "version").isEmpty());
        List<String[]> files = SimpleJson.getObjectArray(JSON, "files", "target", "url");
        assertEquals(2, files.size());
        assertArrayEquals(new String[]{"lib/a.jar", "https://x/a.jar"}, files.get(0));
        assertArrayEquals(new String[]{"b", null}, files.get(1));
        assertTrue(SimpleJson.getObjectArray(JSON, "fehlt", "target", "url").isEmpty());
        // Aufrufer fangen Exception: kaputtes JSON darf nicht still als "kein Update" durchgehen.
        assertThrows(RuntimeException.class, () -> SimpleJson.getString("<html>", "version"));
    }
}
