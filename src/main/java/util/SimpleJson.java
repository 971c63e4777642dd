/*
 * Reads top-level values from a JSON object text. Each public method reparses the whole text
 * through root, so reading three fields parses it three times. Elements are turned into strings by
 * text: primitives give their plain value, nested objects or arrays give their JSON text, and JSON
 * null gives null. A wrong element type under a key yields an empty list rather than an error.
 */
package util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Liest einzelne Felder der obersten Ebene aus Update-Metadaten (latest.json / release.json) mit Gson.
 * Ungültiges JSON oder ein Nicht-Objekt wirft eine RuntimeException (die Aufrufer fangen Exception).
 */
public final class SimpleJson {

    private SimpleJson() {
    }

    /** Wert von {@code key} als Text, {@code null} wenn das Feld fehlt oder JSON-null ist. */
    public static String getString(String json, String key) {
        return text(root(json).get(key));
    }

    /** Elemente des Arrays {@code key} als Text; leere Liste, wenn das Feld fehlt oder kein Array ist. */
    public static List<String> getStringArray(String json, String key) {
        List<String> out = new ArrayList<>();
        JsonElement arr = root(json).get(key);
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                String s = text(e);
                // Null entries are dropped, so ["a", null, 3] gives [a, 3].
                if (s != null) out.add(s);
            }
        }
        return out;
    }

    /** Je Objekt im Array {@code arrayKey} ein {@code String[]{fieldA, fieldB}} (fehlende Felder null). */
    public static List<String[]> getObjectArray(String json, String arrayKey, String fieldA, String fieldB) {
        List<String[]> out = new ArrayList<>();
        JsonElement arr = root(json).get(arrayKey);
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                // Entries that are not objects are skipped, so the result can be shorter than the
                // array.
                if (e.isJsonObject()) {
                    JsonObject o = e.getAsJsonObject();
                    // A missing field leaves null in its slot: {"a":"x"} read with fields a and b
                    // gives [x, null].
                    out.add(new String[]{text(o.get(fieldA)), text(o.get(fieldB))});
                }
            }
        }
        return out;
    }

    private static JsonObject root(String json) {
        // getAsJsonObject throws when the top level is an array or a primitive, not only when the
        // text is malformed.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        // A string primitive comes back unquoted, while an object such as {"a":1} comes back as
        // its JSON text {"a":1}.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
