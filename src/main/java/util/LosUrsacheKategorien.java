/*
 * Holds a fixed two-level tree of cause categories, filled once in a static initializer and read
 * through three static lookups. Because the map keeps insertion order, kategorien() lists the main
 * categories in the order they are put below, from Produktqualität to Recht / Vorsorge. All
 * lookups match the key string exactly, with no trimming or case folding, so callers must pass the
 * category text as stored.
 */
package util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Kategoriebaum möglicher Ursachen (Hauptkategorie → Unterkategorien).
 */
public final class LosUrsacheKategorien {

    /**
     * LinkedHashMap rather than a plain HashMap is what gives kategorien() its stable order; every
     * entry is added in the static block and nothing else in this class writes to the map.
     */
    private static final Map<String, String[]> URSACHE_KATEGORIEN = new LinkedHashMap<>();

    static {
        URSACHE_KATEGORIEN.put("Produktqualität",
            new String[]{
                "Sensorische Abweichung (Geruch, Geschmack)",
                "Trübung / Ausflockung",
                "Farbabweichung",
                "Gärung",
                "Haltbarkeit überschritten",
                "Schimmel / sichtbare Verunreinigung"
            });
        URSACHE_KATEGORIEN.put("Prozess / Technik",
            new String[]{
                "Falsche Pasteurisation",
                "Temperaturabweichung",
                "Zeitabweichung",
                "Falsches Mischverhältnis",
                "Produktionsunterbruch",
                "Reinigungsfehler (CIP)"
            });
        URSACHE_KATEGORIEN.put("Verpackung / Gebinde",
            new String[]{
                "Undichtes Gebinde",
                "Falsches Gebinde",
                "Beschädigtes Gebinde",
                "Falscher Deckel / Verschluss",
                "Etikett fehlerhaft",
                "MHD falsch oder fehlend"
            });
        URSACHE_KATEGORIEN.put("Logistik / Kunde",
            new String[]{
                "Transportschaden",
                "Falsche Lagerung beim Kunden",
                "Rückgabe durch Kunde (ohne Mangel)",
                "Nicht abgeholt / zu spät abgeholt",
                "Verwechslung Auftrag"
            });
        URSACHE_KATEGORIEN.put("Recht / Vorsorge",
            new String[]{
                "Vorsorgliche Rücknahme",
                "Beanstandung durch Kontrolle",
                "Rückrufaktion",
                "Interne Qualitätssperre"
            });
    }

    private LosUrsacheKategorien() {
    }

    /** Hauptkategorien in fester Reihenfolge, nicht veränderbar. */
    public static Set<String> kategorien() {
        // The returned set is a view over the map's keys: it keeps the map's order and rejects add
        // and remove calls.
        return Collections.unmodifiableSet(URSACHE_KATEGORIEN.keySet());
    }

    /** Unterkategorien zur Hauptkategorie; {@code null}, wenn die Kategorie unbekannt ist. */
    public static String[] unterkategorien(String kategorie) {
        // Exact match only, so "produktqualität" or a key with a trailing space yields null, as
        // does a null argument; callers must check for null before using the array.
        return URSACHE_KATEGORIEN.get(kategorie);
    }

    /** Ob {@code kategorie} eine bekannte Hauptkategorie ist. */
    public static boolean istGueltigeKategorie(String kategorie) {
        // A category with different case or surrounding spaces counts as unknown here, consistent
        // with unterkategorien returning null for it.
        return kategorie != null && URSACHE_KATEGORIEN.containsKey(kategorie);
    }
}
